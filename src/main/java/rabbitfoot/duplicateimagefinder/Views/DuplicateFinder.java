/*
 * Runs the main screen. On creation it shows any groups already stored in the database, then
 * listens on a local broadcast for scan progress and results. Both buttons lead to startScan,
 * which enqueues the Rabbit service with a scan-all flag and a folder list. The folder button
 * first opens the Directory picker, and the scan starts from its result. The receiver is
 * registered in onCreate and removed in onDestroy, so updates arrive only between the two.
 */
package rabbitfoot.duplicateimagefinder.Views;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import rabbitfoot.duplicateimagefinder.Directory.Directory;
import rabbitfoot.duplicateimagefinder.LService.Rabbit;
import rabbitfoot.duplicateimagefinder.R;
import rabbitfoot.duplicateimagefinder.adapter.GroupAdapter;
import rabbitfoot.duplicateimagefinder.database.DatabaseHelper;
import rabbitfoot.duplicateimagefinder.model.ImageGroup;

/**
 * Main screen: starts scans, follows their progress and shows the groups of look-alike images.
 */
public class DuplicateFinder extends AppCompatActivity {

    /**
     * PICK_FOLDERS is the request code that onActivityResult matches. SCAN_JOB is the job id that
     * enqueueWork gets for every scan, so all scans share one id.
     */
    static final int PICK_FOLDERS = 1, SCAN_JOB = 1000;

    TextView statusText;
    RecyclerView groupRecycler;

    /**
     * Handles each broadcast in two steps: any status.alex text is shown first, then the status
     * code may replace it or fill the list. A missing code reads as 0 and changes nothing but the
     * text. -1000 carries the group list under result.alex, while -99 and -98 set fixed messages.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("status.alex")) statusText.setText(intent.getStringExtra("status.alex"));
            int status = intent.getIntExtra("rabbitfoot.duplicateimagefinder.Data.STATUS", 0);
            if (status == -1000) showGroups((ArrayList<ImageGroup>) intent.getSerializableExtra("result.alex"));
            else if (status == -99) statusText.setText("Scan completed");
            else if (status == -98) statusText.setText("No images found");
        }
    };

    /**
     * A new adapter replaces the old one each time, so a new result is shown in full rather than
     * added to the old one.
     */
    void showGroups(ArrayList<ImageGroup> groups) {
        groupRecycler.setAdapter(new GroupAdapter(this, groups));
    }

    /**
     * The extras are all the service gets: scan_all true with an empty list for a whole-storage
     * scan, or false with the picked folders.
     */
    void startScan(boolean scanAll, ArrayList<File> dirs) {
        Intent work = new Intent(this, Rabbit.class);
        work.putExtra("isitfromHOME", true);
        work.putExtra("scan_all", scanAll);
        work.putExtra("datalist", dirs);
        JobIntentService.enqueueWork(this, Rabbit.class, SCAN_JOB, work);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_finder);

        statusText = (TextView) findViewById(R.id.status_text);
        groupRecycler = (RecyclerView) findViewById(R.id.group_recycler);
        groupRecycler.setLayoutManager(new LinearLayoutManager(this));

        // The request is asynchronous, so onCreate goes on to read the database and wire the
        // buttons whether or not it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        DatabaseHelper database = new DatabaseHelper(this);
        // Stored groups are shown before any scan, so reopening the app shows the last results.
        if (database.hasImages()) showGroups(database.loadGroups());

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("rabbitfoot.duplicateimagefinder.Data.BROADCAST"));

        findViewById(R.id.scan_all_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan(true, new ArrayList<File>());
            }
        });

        findViewById(R.id.select_folders_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(DuplicateFinder.this, Directory.class), PICK_FOLDERS);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing result intent starts no scan.
        if (requestCode == PICK_FOLDERS && resultCode == RESULT_OK && data != null) {
            startScan(false, (ArrayList<File>) data.getSerializableExtra("mylist"));
        }
    }

    @Override
    protected void onDestroy() {
        // This matches the registration in onCreate. Without it, LocalBroadcastManager would keep
        // the receiver, and through it this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
