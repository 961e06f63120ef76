// Stand-in for jaygoo's WaveLineView, which no registry serves. QrActivity never creates one, so
// this plain View draws nothing and its animation calls do nothing.
package jaygoo.widget.wlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class WaveLineView extends View {

    public WaveLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnim() {
    }

    public void stopAnim() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void release() {
    }
}
