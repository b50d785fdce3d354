/*
 * Shows the tone names from the string array R.array.tones in a list, and opens player for the
 * tapped one with that row's text as the "name" extra; before that it installs an HTTP response
 * cache.
 */
package com.lordanor.supertones;

import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;


public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // the cache that player's failure dialog clears
        try {
            // 10 * 1024 * 1024 = 10,485,760 bytes under getCacheDir()/http; if install throws,
            // only a debug log is written, and the list is still built without a cache.
            HttpResponseCache.install(new File(getCacheDir(), "http"), 10 * 1024 * 1024);
        } catch (IOException e) {
            Log.d("HttpResponseCache", "Error: " + e);
        }

        ListView toneList = findViewById(R.id.toneList);
        // The row texts are both what the list shows and what onItemClick passes on, so each entry
        // doubles as a tone name.
        toneList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.tones)));
        toneList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, player.class);
        intent.putExtra("name", (String) parent.getItemAtPosition(position));
        startActivity(intent);
    }
}
