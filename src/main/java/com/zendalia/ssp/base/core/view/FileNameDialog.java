/*
 * Builds, in code, a light-themed dialog for confirming a file name: a title, a label beside an
 * editable name field, and a cancel/confirm button row. Callers set the default name and the
 * listeners before showing it. createContentView reads defaultFileName only once, during onCreate,
 * so a name set after the first show does not reach the field. The listeners, by contrast, are
 * read at click time and may be set at any point. Confirm hands the field's current text to the
 * ConfirmListener and cancel calls the CancelListener; neither handler here dismisses the dialog.
 */
package com.zendalia.ssp.base.core.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.zendalia.ssp.base.utils.SdkUtils;

public class FileNameDialog extends AlertDialog {

	/**
	 * Context used to build every child view in createContentView.
	 */
	private Context context;
	
	/**
	 * Views are created by createContentView and stay null until onCreate runs, which is why
	 * bindClickListeners must run after it.
	 */
	private TextView titleView;
	private TextView nameLabel;
	private EditText nameInput;
	private Button confirmButton;
	private Button cancelButton;
	/**
	 * Read at click time; when null, a confirm click only records the click trail.
	 */
	private ConfirmListener confirmListener;
	private String confirmText;
	private CancelListener cancelListener;
	private String cancelText;
	/**
	 * Read only while the content view is being built.
	 */
	private String defaultFileName;

	/**
	 * 确认监听接口
	 */
	public interface ConfirmListener {

		/**
		 * 点击确认时回调
		 * 
		 * @param inputText
		 *            输入的文本信息
		 */
		void onConfirm(String inputText);
	}

	/**
	 * 取消监听接口
	 */
	public interface CancelListener {

		/**
		 * Called from the cancel button's click handler, and only when a listener has been set.
		 */
		void onCancel();
	}

	/**
	 * 设置按钮显示信息和取消监听
	 * 
	 * @param cancelText
	 *            按钮显示文本
	 * @param cancelListener
	 *            监听器
	 */
	public void setCancelAction(String cancelText, CancelListener cancelListener) {

		// set cancel text if it is supplied
		if (!TextUtils.isEmpty(cancelText)) {
			// Null or empty text leaves the previous value unchanged.
			this.cancelText = cancelText;
		}
		// A null listener is stored as given and turns cancel clicks into no-ops.
		this.cancelListener = cancelListener;
	}

	/**
	 * 设置按钮显示信息和监听
	 * 
	 * @param confirmText
	 *            按钮显示文本
	 * @param confirmListener
	 *            监听器
	 */
	public void setConfirmAction(String confirmText,
			ConfirmListener confirmListener) {

		// set confirm text if it is supplied
		if (!TextUtils.isEmpty(confirmText)) {
			this.confirmText = confirmText;
		}
		this.confirmListener = confirmListener;
	}

	public FileNameDialog(Context context) {
		// Uses the device-default light dialog theme, which gives the hard-coded dark text colors
		// below a light background.
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must exist first, because bindClickListeners dereferences confirmButton
		// and cancelButton.
		setContentView(createContentView());
		bindClickListeners();
	}

	@Override
	public void show() {
		super.show();
	}

	/**
	 * 绑定事件
	 */
	private void bindClickListeners() {

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Records the click with the crash trail before any dialog logic runs.
				CrashTrail.getInstance().onClickEventEnter(v, FileNameDialog.class);
				
				if (null != confirmListener) {

					Editable inputText = nameInput.getText();
					// A null Editable becomes "", so onConfirm never receives null.
					String inputString = inputText != null ? inputText
							.toString() : "";
					confirmListener.onConfirm(inputString);
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, FileNameDialog.class);
				
				if (null != cancelListener) {
					cancelListener.onCancel();
				}
			}
		});

	}

	
	/**
	 * 设置文件名
	 * @param fileName 默认显示的文件名
	 */
	public void setDefaultFileName(String fileName){
		// Null or empty names are ignored, and a name only shows if it is set before onCreate
		// builds the input field.
		if(!TextUtils.isEmpty(fileName)){
			defaultFileName = fileName;
		}
	}
	
	/**
	 * 生成内容视图
	 */
	private View createContentView() {
		// dp
		int confirmHeight = 40;
		// Sizes in dp; the values here, not the names, are what dpToPx converts below.
		int t15 = 20;
		int t5 = 15;
		int t10 = 10;
		int t1 = 5;

		// The 40 dp row height, converted to pixels, is the fixed height of the button row.
		int toatl = SdkUtils.dpToPx(confirmHeight);
		int padding0 = SdkUtils.dpToPx(t15);
		int padding1 = SdkUtils.dpToPx(t5);
		int padding2 = SdkUtils.dpToPx(t10);
		int padding3 = SdkUtils.dpToPx(t1);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		LinearLayout entertenmentGroup = new LinearLayout(context);
		entertenmentGroup.setOrientation(LinearLayout.VERTICAL);
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		entertenmentGroup.setLayoutParams(params);

		titleView = new TextView(context);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Indents the title by padding0 on both sides, with padding2 above it.
		titleParams.setMargins(padding0, padding2, padding0, 0);
		titleView.setText("下载提示");
		titleView.setLayoutParams(titleParams);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

		View divider1 = new View(context);
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		// The height of 1 is in raw pixels, not dp, so the divider stays a hairline on every
		// density.
		params.height = 1;
		params.setMargins(0, padding2, 0, 0);

		divider1.setLayoutParams(params);
		divider1.setBackgroundColor(Color.DKGRAY);

		LinearLayout contentGroup = new LinearLayout(context);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		contentGroup.setOrientation(LinearLayout.HORIZONTAL);
		contentGroup.setLayoutParams(llp);

		nameLabel = new TextView(context);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Label and input both have zero width with weights 1 and 3, so the label takes a quarter
		// of the row and the input three quarters.
		contentParams.weight = 1;
		contentParams.setMargins(padding0, padding1, 0, 0);
		nameLabel.setText("文件名称:");
		nameLabel.setLayoutParams(contentParams);
		nameLabel.setTextColor(Color.GRAY);
		nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		
		nameInput = new EditText(context);
		LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		inputParams.weight = 3;
		inputParams.setMargins(padding3, padding1, padding3, 0);

		// Pre-fills the field only when a non-empty default was stored; otherwise it starts blank.
		if (!TextUtils.isEmpty(defaultFileName)) {
			nameInput.setText(defaultFileName);
		}
		nameInput.setTextColor(Color.GRAY);
		// Caps the visible height at 7 lines; longer names scroll inside the field.
		nameInput.setMaxLines(7);
		nameInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		nameInput.setLayoutParams(inputParams);

		nameInput.setBackgroundColor(Color.WHITE);
		

		contentGroup.addView(nameLabel);
		contentGroup.addView(nameInput);

		View divider2 = new View(context);
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		llp.setMargins(0, padding2, 0, 0);
		divider2.setLayoutParams(llp);
		divider2.setBackgroundColor(Color.DKGRAY);

		LinearLayout buttonGroup = new LinearLayout(context);
		llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, toatl);
		buttonGroup.setOrientation(LinearLayout.HORIZONTAL);
		buttonGroup.setLayoutParams(llp);

		confirmButton = new Button(context);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT);
		// Equal weights of 1 give each button half of what remains after the 1-pixel divider.
		buttonParams.weight = 1;
		confirmButton.setText("确定");
		confirmButton.setLayoutParams(buttonParams);
		confirmButton.setTextColor(Color.parseColor("#38ADFF"));
		confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		confirmButton.setBackgroundColor(Color.WHITE);

		cancelButton = new Button(context);
		buttonParams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		buttonParams.weight = 1;
		cancelButton.setText("取消");
		cancelButton.setLayoutParams(buttonParams);
		cancelButton.setTextColor(Color.parseColor("#7D7D7D"));
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		cancelButton.setBackgroundColor(Color.WHITE);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, FileNameDialog.class);

			}
		});

		View btnDiv = new View(context);
		llp = new LinearLayout.LayoutParams(1,
				LinearLayout.LayoutParams.MATCH_PARENT);

		btnDiv.setLayoutParams(llp);
		btnDiv.setBackgroundColor(Color.DKGRAY);

		// The cancel button sits on the left and confirm on the right, with the divider between
		// them.
		buttonGroup.addView(cancelButton);
		buttonGroup.addView(btnDiv);
		buttonGroup.addView(confirmButton);

		// Stacks, top to bottom: the title, a divider, the name row, a divider and the buttons.
		entertenmentGroup.addView(titleView);
		entertenmentGroup.addView(divider1);
		entertenmentGroup.addView(contentGroup);
		entertenmentGroup.addView(divider2);
		entertenmentGroup.addView(buttonGroup);

		return entertenmentGroup;
	}
}
