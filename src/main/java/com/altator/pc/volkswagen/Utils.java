/*
 * Static helpers for vibration and a beep sound. init must run before beepPlay and the no-argument
 * Vibrate, because it sets the shared SoundPool and Context they use.
 */
package com.altator.pc.volkswagen;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;

/**
 * 基础工具类
 * 1.按钮振动
 * 2.声音播放
 */
public class Utils {
    static SoundPool mSoundPlayer;
    static Context mContext;

    /**
     * 手机振动
     * @param activity 需要Activity Context
     * @param milliseconds 振动时间（毫秒为单位）
     */
    public static void Vibrate(Activity activity, long milliseconds) {
        // Gets the Vibrator from the given activity, so this overload needs no init call.
        Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }

    /**
     * 手机振动，默认毫秒数为600
     */
    public static void Vibrate() {
        Vibrator vib = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(600);
    }

    /**
     * 添加音频
     *
     * @param context Context
     * @return 添加的音频Index
     */
    public static int init(Context context) {
        // From API 21 the pool is built with attributes; older versions use the SoundPool
        // constructor. Both allow six streams.
        if(Build.VERSION.SDK_INT >= 21){
            AudioAttributes audioAttribute = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mSoundPlayer = new SoundPool.Builder()
                    .setAudioAttributes(audioAttribute)
                    .setMaxStreams(6).build();
        }else{
            mSoundPlayer = new SoundPool(6, AudioManager.STREAM_MUSIC,0);
        }

        mContext = context;

        // Returns the ID given by load. Loading runs asynchronously, so play can be silent until
        // it finishes.
        return mSoundPlayer.load(mContext, R.raw.beep,1);
    }

    /**
     * 播放已加载的提示音（ID为1）
     */
    public static void beepPlay() {
        // Plays sound ID 1 at full left and right volume, with priority 0, no loop and normal
        // rate.
        mSoundPlayer.play(1,1,1,0,0,1);
    }
}
