/*
 * Edit screen for one name and quantity pair. It fills two fields from the TYPE, POSITION, NAME
 * and VALUE extras. On save it returns both with result code Finals.INPUT. It also echoes POSITION
 * and the numeric type, so the caller knows which row to change.
 */
package com.altator.pc.volkswagen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class InputActivity extends AppCompatActivity {

    /**
     * Input TYPE
     */
    private int Input_Type = 0;
    private int POSITION = 0;

    private EditText text_input_name;
    private EditText text_input_qty;
    private Button save_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The extras are required. A missing bundle or a missing TYPE ends in a
        // NullPointerException; for TYPE it comes from the string switch.
        String type = bundle.getString("TYPE");
        POSITION = bundle.getInt("POSITION");
        String name = bundle.getString("NAME");
        String value = bundle.getString("VALUE");

        SetType(type);

        text_input_name = findViewById(R.id.text_input_name);
        text_input_name.setText(name);

        text_input_qty = findViewById(R.id.text_input_qty);
        text_input_qty.setText(value);

        save_button = findViewById(R.id.save_button);
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReturnInputValue(text_input_name.getText().toString(),text_input_qty.getText().toString());
            }
        });
    }

    private void SetType(String typeName) {
        // Unmatched names leave Input_Type at 0, which the caller's switch passes over.
        switch (typeName) {
            case "RECORD":
                Input_Type = Finals.RECORD;
                break;
            case "STOCK":
                Input_Type = Finals.STOCK;
            default:
                break;
        }
    }

    private void ReturnInputValue(String... values) {
        // An empty field keeps the screen open and returns nothing.
        if (values[0].isEmpty() || values[1].isEmpty()){
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("TYPE",Input_Type);
        intent.putExtra("POSITION",POSITION);
        intent.putExtra("NAME",values[0]);
        // The quantity goes back as text under QTY, not under VALUE.
        intent.putExtra("QTY",values[1]);
        setResult(Finals.INPUT, intent);
        finish();
    }
}
