/*
 * Lets the user pick one media album from a grid and returns that album's id and name to the
 * caller as the activity result. onCreate reads the GIF flag, sets up the title and the grid, then
 * starts a background task whose result replaces the contents of the albums list that the adapter
 * displays. A loading dialog is shown while the task runs and dismissed when it delivers its
 * result. Tapping a cell finishes with RESULT_OK, and onDestroy cancels any pending load and
 * dismisses the dialog.
 */
package cn.dradaria.neoshare.share;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ChooseAlbumActivity extends AbstractActivity{
  
    private AlbumAdapter albumAdapter;
    private GridView albumGridView;
    /**
     * The adapter holds this same list instance, so it is only ever refilled in place and never
     * reassigned.
     */
    private List<MediaBucket> albums = new ArrayList<MediaBucket>();
    private boolean supportGif;
    private Dialog loadingDialog;
    private AlbumLoadTask albumLoadTask;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_album);
        // When the extra is absent, GIFs are included. The flag is passed on to the album query.
        supportGif = getIntent().getBooleanExtra("supportGif", true);
        initTitle();
        initGridView();
    }
    
    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the result is never
        // pushed into a destroyed activity.
        if (albumLoadTask != null) {
            albumLoadTask.cancel(true);
        }
        dismissLoadingDialog();
        super.onDestroy();
    }
    
    private void initTitle() {
        showBackView();
        setTitleText(R.string.choose_album);
    }
    
    private void initGridView(){
        albumGridView = (GridView)findViewById(R.id.gridview);
        albumAdapter = new AlbumAdapter(getApplicationContext(), albums);
        albumGridView.setAdapter(albumAdapter);
        albumGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The click position indexes albums directly, which holds because the adapter was
                // built on the same list.
                int albumId = albums.get(position).getBucketId();
                String albumName = albums.get(position).getBucketName();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("albumId", albumId);
                bundle.putString("albumName", albumName);
                intent.putExtras(bundle);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        
        albumLoadTask = new AlbumLoadTask();
        // The string argument is ignored by doInBackground.
        albumLoadTask.execute(new String[]{""});
    }
    
    private class AlbumLoadTask extends AsyncTask<String, Integer, List<MediaBucket>>{

        @Override
        protected void onPostExecute(List<MediaBucket> result) {
            super.onPostExecute(result);
            // Clear and addAll keep the list instance the adapter holds. notifyDataSetChanged then
            // redraws the grid.
            albums.clear();
            albums.addAll(result);
            albumAdapter.notifyDataSetChanged();
            dismissLoadingDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog();
        }
        
        @Override
        protected List<MediaBucket> doInBackground(String... arg0) {
            // Runs off the UI thread: the picker's own album query, one entry per media store bucket.
            return AlbumHelper.INSTANCE.getImagesBucketList(supportGif);
        }
        
    }
    /**
     * Only the first call creates the dialog through AppUtils, and later calls show the existing
     * one again.
     */
    private void showLoadingDialog(){
        if(loadingDialog == null){
            loadingDialog = AppUtils.createLoadingDialog(ChooseAlbumActivity.this, getString(R.string.loading_local_images));
        }else{
            loadingDialog.show();
        }
    }
    /**
     * Does nothing when no dialog has been created yet.
     */
    private void dismissLoadingDialog(){
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
    }
}
