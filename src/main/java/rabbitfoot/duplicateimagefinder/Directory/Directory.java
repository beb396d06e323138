/*
 * Lets the user pick folders from a tree and returns the choice to the calling activity.
 * BuildTreeTask shows a blocking dialog while it builds DirData trees off the UI thread, one for
 * the external storage directory and one for each storage root. The first level of each tree goes
 * into dirs, which the adapter then shows. Checkbox changes come back through
 * onDirectorySelectionChanged and set the flag on the matching node. The OK button gathers the
 * checked folders and returns them with RESULT_OK.
 */
package rabbitfoot.duplicateimagefinder.Directory;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rabbitfoot.duplicateimagefinder.R;
import rabbitfoot.duplicateimagefinder.utils.GridSpacingDecoration;
import rabbitfoot.duplicateimagefinder.utils.ImageUtils;

public class Directory extends AppCompatActivity implements DirectoryAdapter.Listener{

    ArrayList<DirData> dirs;
    DirectoryAdapter adapter;
    RecyclerView recyclerView;
    ProgressDialog progressDialog ;

    ArrayList<File> selectedFiles = new ArrayList<>();

    /**
     * Depth-first recursion: every subfolder becomes a child node carrying the same label, and
     * plain files are skipped. An unreadable folder, whose listing is null, stays a leaf.
     */
    private DirData buildTree(DirData parent,String label){
        File[] children=parent.getDir().listFiles();
        if(children==null) return parent;

        for(File child:children){
            if(child.isDirectory()){
                DirData dirdata=new DirData(child,parent);
                dirdata.setLabel(label);
                parent.addChild(buildTree(dirdata,label));
            }
        }
        return parent;
    }

    /**
     * Finds the node by absolute path, so the list position is not needed. A match only ends the
     * loop over the current list; after a match found inside an earlier item's subtree, the outer
     * loop goes on with its remaining items.
     */
    private void markSelected(File dir,ArrayList<DirData> items,boolean sel ){
        for(int i=0;i<items.size();i++){
            if(items.get(i).getDir().getAbsolutePath().equals(dir.getAbsolutePath())){
                items.get(i).setSelected(sel);
                return;
            }else{
                markSelected(dir,items.get(i).getChildren(),sel);
            }
        }
    }

    /**
     * A checked folder is added as a whole and its subtree is not visited, so checked folders
     * beneath it are not listed separately.
     */
    private void collectSelected(ArrayList<File> files,ArrayList<DirData> items){
        for (DirData dir:items){
            if(dir.isSelected()) files.add(dir.getDir());
            else if(dir.getChildren().size()>0){
                collectSelected(files,dir.getChildren());
            }
        }
    }

    class BuildTreeTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void ... args) {
            // Runs off the UI thread and fills dirs, which the adapter is handed only in
            // onPostExecute.
            scanDirectories();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The adapter now holds dirs itself, the same list the back button compares against
            // and returns to.
            adapter.setItems(dirs);
            refreshList();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
             // Not cancelable, so the user can't reach an empty list before the tree is ready.
             progressDialog = new ProgressDialog(Directory.this);
            progressDialog.setMessage("Building directory tree..");
            progressDialog.setCancelable(false);

            progressDialog.show();

        }

    }

    /**
     * A fresh list each time, so an earlier call leaves no stale entries. The result goes out as a
     * serializable ArrayList of File under "mylist".
     */
    private void returnSelection(){

        selectedFiles=new ArrayList<>();
        collectSelected(selectedFiles,dirs);
        Intent i=new Intent();
        i.putExtra("mylist",selectedFiles);
        setResult(RESULT_OK,i);
        finish();

    }

    @Override
    public void onDirectorySelectionChanged(int pos,boolean selected,File dir) {
        // The position is not used; the whole tree is searched by path.
        markSelected(dir,dirs,selected);
    }

    @Override
    public void onDirectoryClicked(int pos) {

    }

    /**
     * Only the children of each root go into dirs, so every top-level item's parent is a root
     * whose parent is null, and the back button depends on that. Folders on internal storage get
     * no label, and those under storage roots get "SD".
     */
    void scanDirectories(){

        DirData root=new DirData(Environment.getExternalStorageDirectory(),null);
        root=buildTree(root,"");

        dirs.addAll(root.getChildren());

        for(File sd: ImageUtils.listStorageRoots()){
            DirData dirData=new DirData(sd,null);

            dirData=buildTree(dirData,"SD");

            dirs.addAll(dirData.getChildren());

        }

        Log.d("dirview",dirs.toString());

    }

    void refreshList(){
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directory);

        // The adapter shows an empty list of its own until the tree in dirs is built.
        dirs =new ArrayList<>();

        // The adapter starts on its own empty list because dirs is filled on a background thread.
        adapter =new DirectoryAdapter(this, new ArrayList<DirData>(), this);
        recyclerView= (RecyclerView) this.findViewById(R.id.dir_recycle);
        GridLayoutManager layoutManager=new GridLayoutManager(this,1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingDecoration(1, ImageUtils.dpToPx(this,3), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        Button back_btn =(Button) findViewById(R.id.back_button);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes up two levels: the first item's parent is the folder being shown, and that
                // folder's parent holds the list to show; a storage root's children are only part
                // of the top level, so dirs is shown there. At the top level back is null and an
                // empty list has no first item, so both stay as they are.
                List<DirData> parents = ((DirectoryAdapter) recyclerView.getAdapter()).getItems();
                if(parents.isEmpty()) return;
                // Example: while the children of top-level folder X are shown, the first item's
                // parent is X and back is X's root. The root has no parent, so dirs is shown. One
                // level deeper, under Y inside X, back is X and X's children, the list holding Y,
                // are shown.
                DirData back=  parents.get(0).getParent().getParent();
                if(back!=null) {
                    adapter.setItems(back.getParent()==null ? dirs : back.getChildren());
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // The OK button ends the activity with the collected selection.
        Button ok_btn =(Button) findViewById(R.id.ok_buuton);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });

        // Started last, so the adapter exists by the time onPostExecute hands it dirs.
        new BuildTreeTask().execute();

    }

    @Override
    protected void onDestroy() {
        // The dialog belongs to this activity's window, so it goes with it.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        super.onDestroy();
    }

}
