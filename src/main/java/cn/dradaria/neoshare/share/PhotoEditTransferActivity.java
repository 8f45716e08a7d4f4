/*
 * Hands a set of photo paths to the photo editor, which is started by an action string, and then
 * routes the editor's result according to the mode the caller chose. onCreate reads the index,
 * paths, mode, photo limit and feed id from the launching intent and starts the editor at once
 * with request code 1. onActivityResult then returns the edited paths to the caller, attaches them
 * to the feed in ShareManager and opens the share page, or only attaches them. Every path through
 * onActivityResult finishes this activity. Filter usage is counted after a successful edit.
 */
package cn.dradaria.neoshare.share;

import android.content.Intent;
import android.os.Bundle;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppManager;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.umeng.UmengEventTracker;

/**
 * 用于中转，将图片传给编辑页并处理编辑结果
 */
public class PhotoEditTransferActivity extends AbstractActivity {
	
	/**
	 * Values for the photo_edit_source extra, compared with == in onActivityResult; a value
	 * outside 0 to 3 matches no branch and only finishes, without setting a result.
	 */
	public static int MODE_RETURN_RESULT = 0; // 从其他界面跳转到编辑界面，将结果返回给其他界面
	public static int MODE_NEW_FEED = 1;	  // 分享新动态
	/**
	 * Handled exactly like MODE_NEW_FEED.
	 */
	public static int MODE_EDIT_FEED = 2;
	public static int MODE_SAVE_ONLY = 3;     // 编辑完毕后保存图片，不进行其他操作
	
	/**
	 * Filled from the editor's result; editPhotoPaths holds the input that is passed to the editor
	 * unchanged.
	 */
	private String[] editedPhotoPaths;
	private String[] editPhotoPaths;
	private int index = 0;		// 编辑的图片在第几个
	/**
	 * Stays -1 only until onCreate runs; if the intent lacks the extra it becomes
	 * MODE_RETURN_RESULT.
	 */
	private int photoEditSource = -1; // 介入编辑界面的方式，0为从其他界面跳转，1为新建动态
	
	private String feedId;
	private int maxSelectedPhotoNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false);
		
		Intent intent = getIntent();
		// With no launching intent the editor is still started, with null paths and index 0.
		if(intent != null){
			index = intent.getIntExtra("index", 0);
			editPhotoPaths = intent.getStringArrayExtra("edit_photo_paths");
			photoEditSource = intent.getIntExtra("photo_edit_source", MODE_RETURN_RESULT);
			// Defaults to 9 and is forwarded to ShareFeedNewActivity only in the feed modes.
			maxSelectedPhotoNum = intent.getIntExtra("max_selected_photo_num", 9);
			feedId = intent.getStringExtra("feed_id");
		}
		
		// The editor is resolved by action string, so whichever activity handles it receives the
		// paths and start index; request code 1 is the one onActivityResult handles.
		Intent myintent = new Intent();
		myintent.setAction("action_neoshare_photoeditor");
		myintent.putExtra("edit_photo_paths", editPhotoPaths);
		myintent.putExtra("index", index);
		startActivityForResult(myintent, 1);
		
		overridePendingTransition(R.anim.slide_in_right, 0);
	}
	
	/**
	 * 滤镜使用统计，index不大于0时不进行统计
	 * 
	 */
	private static void applyPhotoFxIndexes(Intent data){
		// Each entry from 1 to 14 is reported once per occurrence: [0, 3, 3, 20] sends
		// photoFxUsed(3) twice and skips 0 and 20. A missing array reports nothing.
		int[] photoFxIndex = data.getIntArrayExtra("photo_fx_index");
        if(photoFxIndex != null){
            for(int index: photoFxIndex){
                if(index <= 0){
                    continue;
                }
                
                // Each case forwards its own value, so widening the range means adding cases here.
                switch (index) {
                case 1:
                    UmengEventTracker.PhotoEditEvents.photoFxUsed(1);
                    break;
                case 2:
                    UmengEventTracker.PhotoEditEvents.photoFxUsed(2);
                    break;
                case 3:
                    UmengEventTracker.PhotoEditEvents.photoFxUsed(3);
                    break;
                case 4:
                    UmengEventTracker.PhotoEditEvents.photoFxUsed(4);
                    break;
                case 5:
                    UmengEventTracker.PhotoEditEvents.photoFxUsed(5);
                    break;
                case 6:
                    UmengEventTracker.PhotoEditEvents.photoFxUsed(6);
                    break;
                case 7:
                    UmengEventTracker.PhotoEditEvents.photoFxUsed(7);
                    break;
                case 8:
                    UmengEventTracker.PhotoEditEvents.photoFxUsed(8);
                    break;
                case 9:
                    UmengEventTracker.PhotoEditEvents.photoFxUsed(9);
                    break;
                case 10:
                    UmengEventTracker.PhotoEditEvents.photoFxUsed(10);
                    break;
                case 11:
                    UmengEventTracker.PhotoEditEvents.photoFxUsed(11);
                    break;
                case 12:
                    UmengEventTracker.PhotoEditEvents.photoFxUsed(12);
                    break;
                case 13:
                    UmengEventTracker.PhotoEditEvents.photoFxUsed(13);
                    break;
                case 14:
                    UmengEventTracker.PhotoEditEvents.photoFxUsed(14);
                    break;
                default:
                    break;
                }
            }
        }
	}
	
	/**
	 * 处理编辑界面返回的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Set only when the share page is started, so its slide-in animation isn't replaced by the
		// zero animation applied after finish.
		boolean preInitDraft = false;
		
		// A cancelled or failed edit finishes without calling setResult, so the caller receives
		// RESULT_CANCELED with no data.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case 1:
				// data is read without a null check, so the editor has to return an intent
				// whenever it reports RESULT_OK.
				editedPhotoPaths = data
						.getStringArrayExtra("edited_photo_paths");
				if(photoEditSource == MODE_RETURN_RESULT){
				    // Only a non-empty array produces a result; with an empty or missing array the
				    // caller again sees a cancelled result.
				    if(editedPhotoPaths != null && editedPhotoPaths.length > 0){
				        Intent outIntent = new Intent();
                        outIntent.putExtra("edited_photo_paths", editedPhotoPaths);
                        setResult(RESULT_OK, outIntent);
				    }
				}else if(photoEditSource == MODE_NEW_FEED
						|| photoEditSource == MODE_EDIT_FEED){
				    if(editedPhotoPaths != null && editedPhotoPaths.length > 0){
    					preInitDraft = true;
    					// The paths are stored under feedId in ShareManager before the share page
    					// opens, because that page receives only the feed id and the photo limit.
    					ShareManager.getInstance().attachPaths(feedId, editedPhotoPaths);
    					
                        Intent intent = new Intent();
                        intent.putExtra("feed_id", feedId);
                        intent.setClass(this, ShareFeedNewActivity.class);
                        intent.putExtra("max_selected_photo_num", maxSelectedPhotoNum);
                        startActivity(intent);
                        //关闭缩略图选择及图片编辑Activity
                        overridePendingTransition(R.anim.slide_in_right, 0);
                        // Closes the thumbnail-selection and editor activities tracked by
                        // AppManager, so going back from the share page skips them.
                        AppManager.getInstance().finishImageSelectionActivities();
                        AppManager.getInstance().finishPhotoEditActivity();
				    }else{
				        // With no edited paths in the feed modes, OK is returned with no data.
				        setResult(RESULT_OK);
				    }
				}else if(photoEditSource == MODE_SAVE_ONLY){
				    // Save-only attaches the paths but returns no data; with no paths, no result
				    // is set.
				    if(editedPhotoPaths != null && editedPhotoPaths.length != 0){
    				     ShareManager.getInstance().attachPaths(feedId, editedPhotoPaths);
                         setResult(RESULT_OK);
				    }
				}
				
				// finish comes before overridePendingTransition so the empty transition applies to
				// this close.
				finish();
				if(!preInitDraft){
				    overridePendingTransition(0, 0);
				}
				
                // Statistics are sent only for request code 1 with RESULT_OK, after finish has
                // been called.
                applyPhotoFxIndexes(data);
				break;
			default:
				// Unknown request codes only close this activity.
				finish();
				if(!preInitDraft){
	                overridePendingTransition(0, 0);
				}
				break;
			}
		}else{
			finish();
			if(!preInitDraft){
			    overridePendingTransition(0, 0);
			}
		}
	}
	
}
