package com.belrerix.vokacom;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.belrerix.vokacom.util.AsaaseLog;
import com.belrerix.vokacom.util.Const;
import com.belrerix.vokacom.util.ZipUnzip;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class OfflineDownload extends AppCompatActivity {
    private long downloadID;

    /**
     * The three arrays are parallel: index i of listName, listFileSize and listFileName describes
     * the same region, so entries must be added or reordered together.
     */
    String[] listName = {"Greater Accra","Ashanti","Central","Eastern","Western","Volta","Brong Ahafo","Upper East","Upper West","Northern"};
    String[] listFileSize = {"3MB","18MB","8MB","12MB","17MB","14MB","27MB","7MB","13MB","49MB"};
    String[] listFileName = {"gdb.vok", "adb.vok", "cdb.vok","edb.vok","wdb.vok","vdb.vok","bdb.vok","udb.vok","xdb.vok","ndb.vok"};
    /**
     * Maps a .vok download name to its unpacked .sqlite name; filled only by RefreshListView and
     * never cleared, so an entry stays for the life of the activity.
     */
    HashMap<String,String> listFilesDownloaded = new HashMap<>();
    /**
     * Archives this screen enqueued, by download id, until their download completes; their
     * partly written files are left alone by CheckAndUnzipAll.
     */
    ConcurrentHashMap<Long,String> downloadsInProgress = new ConcurrentHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offline_download);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Registered before the first unzip pass so a download finishing while this screen is open
        // triggers another pass; paired with unregisterReceiver in onDestroy.
        registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        CheckAndUnzipAll();
    }

    public boolean fileExist(String fname){
        File file = new File(fname);
        return file.exists();
    }


    /**
     * Builds one row per region, showing the ok icon when the unpacked database is in internal
     * storage and the archive icon otherwise.
     */
    private void RefreshListView(){
        String[] from = new String[]{"listview_image", "listview_title", "listview_discription"};
        int[] to = new int[]{R.id.listview_image, R.id.listview_item_title, R.id.listview_item_short_description};

        List<HashMap<String, String>> fillMaps = new ArrayList<>();
        String filesPath =    getBaseContext().getFilesDir().getAbsolutePath();

        for(int i=0; i<listFileName.length; i++){
            // Replaces every "vok" in the name, so "gdb.vok" becomes "gdb.sqlite"; the archive is
            // expected to unpack to a file of exactly this name.
            String fileShortName = listFileName[i].replace("vok","sqlite");
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("listview_title", listName[i]);
            map.put("listview_discription", listFileSize[i]);
            boolean isFileExist = fileExist(filesPath + "/" + fileShortName);
            if (!isFileExist){//File not downloaded
                map.put("listview_image", Integer.toString(R.drawable.archive_48));
            } else {//File already downloaded
                listFilesDownloaded.put(listFileName[i],fileShortName);
                map.put("listview_image", Integer.toString(R.drawable.ok_48));
            }
            fillMaps.add(map);
        }

        SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), fillMaps, R.layout.simpleimagelistview, from, to);
        ListView listView = findViewById(R.id.offline_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the parallel arrays directly, which holds because fillMaps is
                // built in array order.
                String clickFileName = listFileName[position];
                String clickName = listName[position];

                if(listFilesDownloaded.containsKey(clickFileName)){
                    Toast.makeText(OfflineDownload.this,clickName+" region map data already exist!", Toast.LENGTH_SHORT).show();
                }else{
                    String downloadUrl = "https://www.mapdata.example/Offline/"+ clickFileName;
                    // The archive goes to app-specific external storage, the same folder
                    // CheckAndUnzipAll scans.
                    File dir = new File(getExternalFilesDir(null), clickFileName);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl))
                            .setTitle(clickName+" Map data")// Title of the Download Notification
                            .setDescription("MapData Downloading...")// Description of the Download Notification
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)// Visibility of the download Notification
                            .setDestinationUri(Uri.fromFile(dir))// Uri of the destination file
                            .setAllowedOverMetered(true)// Set if download is allowed on Mobile network
                            .setAllowedOverRoaming(true);// Set if download is allowed on roaming network
                    DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // Any completed download triggers a full rescan, which skips the archives
                    // still downloading.
                    downloadID = downloadManager.enqueue(request);// enqueue puts the download request in the queue.
                    downloadsInProgress.put(downloadID, dir.getAbsolutePath());
                    Toast.makeText(OfflineDownload.this,"Download Started. Check system tray for progress", Toast.LENGTH_SHORT).show();
                }
                // Logged on every tap, whether or not a download was started.
                AsaaseLog.write(getApplicationContext(),Const.DownloadOflineRegionData);
            }
        });
    }

    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            //Fetching the download id received with the broadcast
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.d("downloadcomplete","onReceive: "+id);
            downloadsInProgress.remove(id);
            CheckAndUnzipAll();
            Toast.makeText(OfflineDownload.this,"Regional address data download completed", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Unpacks every finished .vok archive in app-specific external storage into internal storage,
     * deletes the archive, then redraws the list so finished regions show as downloaded. The
     * unpacking runs off the UI thread, one pass at a time.
     */
    public void CheckAndUnzipAll(){
        File FOLDER = getExternalFilesDir(null);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            // getExternalFilesDir returns null when shared storage is unavailable, in which case this
            // check throws before any rescan.
            if (FOLDER.exists()) {
                File[] listOfFiles = FOLDER.listFiles();
                for (int i = 0; i < listOfFiles.length; i++) {
                    File file = listOfFiles[i];
                    String fileName = file.getAbsolutePath();
                    // Matches any path ending in "vok", not only ".vok"; a download this screen still
                    // waits for is skipped.
                    if (fileName.endsWith("vok") && !downloadsInProgress.containsValue(fileName)) {
                        ZipUnzip.unzip(fileName, getBaseContext().getFilesDir().getAbsolutePath());
                        // Deleting the archive keeps the next pass from unpacking it again; the return
                        // value is ignored, so a failed delete means a repeat unzip later.
                        file.delete();
                    }
                }
            }
            runOnUiThread(this::RefreshListView);
        });
    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        try{
            // Wrapped because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            unregisterReceiver(onDownloadComplete);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)    {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

}
