/*
 * Runs the TuSDK multi-image editor as a step with no screen of its own between the caller and the
 * editor component. onCreate reads the source paths and at once builds and shows the editor, set
 * up with a fixed module list and with online filters and image appending turned off. The
 * completion delegate turns the editor's result into the returned intent and finishes the
 * activity, while backing out finishes without setting one. The lifecycle overrides only wrap the
 * framework calls with activity tracing.
 */
package cn.dradaria.neoshare.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.geev2.TuSdkGeeV2;
import org.lasque.tusdk.geev2.impl.components.TuEditMultipleComponent;
import org.lasque.tusdk.geev2.impl.components.TuEditMultipleComponentOption;
import org.lasque.tusdk.geev2.impl.components.TuRichEditComponentOption;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;

/**
 * Opens the multi-image editor on the paths passed in "edit_photo_paths" (or the one image of the
 * intent's uri) and returns the edited paths in "edited_photo_paths" (the first also as the
 * result's uri). The activity itself shows no layout of its own.
 */
@Instrumented
public class TuSdkMultiImageEditActivity extends Activity
{
	private final String logTag = TuSdkMultiImageEditActivity.class
			.getSimpleName();
	/**
	 * Set only by loadPaths, which must run before openEditor iterates over it.
	 */
	private String[] photoPaths;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState);

		// Paths must be loaded first, since openEditor builds its image list from them.
		loadPaths();
		openEditor();
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	private void openEditor()
	{
		// Each path becomes an ImageSqlInfo with only its path set, in the order given.
		List<ImageSqlInfo> imageInfos = new ArrayList<ImageSqlInfo>();
		for (String path : photoPaths)
		{
			ImageSqlInfo info = new ImageSqlInfo();
			info.path = path;
			NeoLog.debug(logTag, "init path:"+path);
			imageInfos.add(info);
		}
		TuEditMultipleComponent component = TuSdkGeeV2
				.editMultipleCommponentWithImageSqlInfoList(imageInfos,
						this,
						new TuSdkComponent.TuSdkComponentDelegate()
						{

							@Override
							public void onComponentFinished(
									TuSdkResult result, Error error,
									TuFragment fragment)
							{

								// A missing result or image list still sets RESULT_OK, with a null
								// "edited_photo_paths" extra and no data uri.
								if (result == null || result.images == null)
								{
									returnResult(null);

								}else{
									// Edited paths keep the editor's order, so the first of them
									// becomes the data uri in returnResult.
									String[] path = new String[result.images.size()];
									for (int i = 0; i < result.images.size(); i++)
									{
										path[i] = result.images.get(i).path;
									}
									returnResult(path);
								}
								finish();
							}
						});
		component
				.setEditMultipleComponent(new TuEditMultipleComponent.ITuEditMultipleComponentDelegate()
				{
					// Backing out finishes without calling returnResult, so the caller gets the
					// platform's default canceled result.
					@Override
					public void onActivityBack()
					{
						finish();
					}

				});
		TuEditMultipleComponentOption componentOption = new TuRichEditComponentOption()
				.editMultipleComponentOption();

		// Clearing first makes the five modules added below the whole set offered, in this order.
		componentOption.editMultipleOption().getModules()
				.clear();
		componentOption.editMultipleOption().getModules()
				.add(TuEditActionType.TypeEdit);
		componentOption.editMultipleOption().getModules()
				.add(TuEditActionType.TypeAdjust);
		componentOption.editMultipleOption().getModules()
				.add(TuEditActionType.TypeCuter);
		componentOption.editMultipleOption().getModules()
				.add(TuEditActionType.TypeFilter);
		componentOption.editMultipleOption().getModules()
				.add(TuEditActionType.TypeSticker);

		// Only local filters are offered, and the user cannot add images beyond those passed in.
		componentOption.editFilterOption()
				.setEnableOnlineFilter(false);
		componentOption.setEnableAppendImage(false);
		component
				.setComponentOption(componentOption);
		// The component dismisses itself when done, and the delegate above then finishes this
		// activity.
		component.setAutoDismissWhenCompleted(true)
				.showComponent();
	}

	private void returnResult(String[] paths)
	{
		Intent intent = new Intent();
		intent.putExtra("edited_photo_paths", paths);
		// An empty array is still put in the extra but leaves the data uri unset.
		if (paths != null && paths.length > 0)
		{
			intent.setData(Uri.fromFile(new File(paths[0])));
		}
		setResult(Activity.RESULT_OK, intent);
	}

	/**
	 * The extra takes precedence; the intent's uri is used only when the extra is absent.
	 */
	private void loadPaths()
	{
		Intent it = getIntent();
		if (it != null)
		{
			photoPaths = it.getStringArrayExtra("edit_photo_paths");
			// The photo editor's other form (action_neoshare_photoeditor with an image uri, from the
			// camera chooser) edits that one image and hands the edited one back as the result's uri.
			if (photoPaths == null && it.getData() != null)
			{
				photoPaths = new String[] {AppUtils.getPathFromUri(this, it.getData())};
			}
		}
	}
	
	/**
	 * Reports to tracing only after the framework has marked the activity as finishing.
	 */
	@Override
	public void finish()
	{
		super.finish();
		ActivityInfo.finishActivity(getClass().getName());
	}

	@Override
	public void onPause()
	{
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume()
	{
		ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
		super.onResume();
		ActivityInfo.endResumeTrace(getClass().getName());
	}

	@Override
	public void onStart()
	{
		ActivityInfo.onStartTrace(getClass().getSimpleName());
		super.onStart();
		ActivityInfo.endStartTrace(getClass().getSimpleName());
	}

	@Override
	public void onStop()
	{
		super.onStop();
		ActivityInfo.stopActivity();
	}
}
