/*
 * Collects user feedback and posts it to the server address in Helper.src3. Tapping Send trims
 * both fields and stops with an error if the message is empty. Otherwise it takes the form map
 * from helper.getInfo(), adds the message and any email, and posts the map asynchronously with
 * Ion. The callback either keeps the screen open with a toast so the user can retry, or logs the
 * reply, thanks the user and closes the screen.
 */
package com.prilador.uprtovehicleownerdetails;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Fe extends AppCompatActivity {
    private Helper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Helper(this, this);
        setContentView(R.layout.activity_fe);

        final EditText editTextMessage = findViewById(R.id.fe_message);
        final EditText editTextEmail = findViewById(R.id.fe_email);
        Button button = findViewById(R.id.fe_send);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = editTextMessage.getText().toString().trim();
                String email = editTextEmail.getText().toString().trim();
                // Only the message is required. The email is optional, and no request is made
                // until a message is present.
                if (message.isEmpty()) {
                    editTextMessage.setError("Please enter your feedback");
                    editTextMessage.requestFocus();
                    return;
                }
                HashMap<String, List<String>> p = helper.getInfo();
                // An empty email is left out of the form rather than sent as a blank value.
                if (!email.isEmpty())
                    p.put("em", Collections.singletonList(email));
                // put replaces any "fb" value that getInfo already placed in the map, so the typed
                // message is what gets sent.
                p.put("fb", Collections.singletonList(message));

                Ion.with(Fe.this)
                        .load(Helper.src3)
                        .setBodyParameters(p)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                                // On failure the activity stays open with both fields still
                                // filled, so pressing Send again repeats the whole post.
                                if (e != null) {
                                    e.printStackTrace();
                                    Toast.makeText(Fe.this, "Could not send your feedback, please try again", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Log.i("FB", result);
                                Toast.makeText(Fe.this, "Thank you for your feedback", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
            }
        });
    }
}
