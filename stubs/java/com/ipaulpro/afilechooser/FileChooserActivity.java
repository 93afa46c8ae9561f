// Stand-in for the file chooser library: lists the folder given in the "path" extra; a folder
// opens in its place, a file ends the activity with RESULT_OK and the file's Uri as the data.
package com.ipaulpro.afilechooser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class FileChooserActivity extends Activity implements AdapterView.OnItemClickListener {
    private ListView list;
    private File[] files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ListView(this);
        list.setOnItemClickListener(this);
        setContentView(list);
        show(new File(getIntent().getStringExtra("path")));
    }

    private void show(File folder) {
        setTitle(folder.getPath());
        files = folder.listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].isDirectory() ? files[i].getName() + "/" : files[i].getName();
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files[position];
        if (file.isDirectory()) {
            show(file);
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }
}
