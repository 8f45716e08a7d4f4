/*
 * Builds an editable form from the label/value pairs passed in the launching intent, then submits
 * the filled form as a JSON object. onCreate adds one horizontal row per pair, holding a label and
 * an input, into the info_layout container. It keeps each row's views in fieldViews and adds a
 * save button under the last row. The save click reads fieldViews back, refuses to submit while
 * any input is empty, and serializes labels as keys and inputs as values. The service callback
 * turns the parsed error code into a message for resultHandler, which finishes the activity on
 * success or shows a toast on failure.
 */
package cn.dradaria.neoshare.photocontest;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.FeedCallbackAdapter;
import cn.dradaria.neoshare.service.ContestService;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.view.ToastUtil;

import java.util.ArrayList;

public class FillOutInformationActivity extends AbstractActivity {
    
    int contestId = 0 ;
    private final String TAG = "FillOutInformationActivity";
    private final int MSG_SAVE_OK = 1;
    private final int MSG_SAVE_FAILED = 2;
    
    /**
     * One holder per row, in the same order as the pairs from the intent; the save handler
     * iterates this list both to validate and to build the JSON, so each holder's label and input
     * must stay paired.
     */
    ArrayList<FieldViewHolder> fieldViews;
    private final class FieldViewHolder{
        public TextView label;
        public EditText input;
    }
    
    /**
     * Receives the outcome posted from the submit callback and handles it on the thread that owns
     * the handler, the main thread here because the field is initialized while the activity is
     * constructed, so finish and the toast run there.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SAVE_OK){
                finish();
            }else if(msg.what == MSG_SAVE_FAILED){
                ToastUtil.show(R.string.save_contest_info_failed);
            }
        }  
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fillout_information);
        showBackView();
        setTitleText(R.string.fillout_title);
        
        Intent intent = getIntent();
        // The pairs arrive as a Parcelable list under "contest_info_field_pairs"; a missing or
        // empty list takes the early return, so the screen gets no rows and no save button.
        ArrayList<FieldPair> fieldPairs = intent.getParcelableArrayListExtra("contest_info_field_pairs");
        AppLog.debug(TAG, "fieldPairs size="+(fieldPairs == null ? 0 : fieldPairs.size()));
       if (null == fieldPairs || fieldPairs.size() == 0){
            return;
        }
        fieldViews = new ArrayList<FieldViewHolder>();
        LinearLayout root = (LinearLayout)findViewById(R.id.info_layout);
        for(int i=0;i < fieldPairs.size();i++){
            FieldViewHolder holder = new FieldViewHolder();
               // The save button is created only on the last pass, so it is added to root after
               // every row and appears below them; with three pairs it is added when i is 2.
               boolean setSaveButton = false;
               if (i == fieldPairs.size() -1){
                   setSaveButton = true;
               }
               FieldPair pair = fieldPairs.get(i);
               LinearLayout layout = new LinearLayout(this);
               layout.setBackgroundResource(R.drawable.edit_bg);
               layout.setOrientation(LinearLayout.HORIZONTAL);
               
               // Rows fill the width and take their height and top margin from dimension
               // resources, cut to whole pixels by the int cast.
               LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                       (int)getResources().getDimension(R.dimen.height_96));
               layoutParams.topMargin = (int)getResources().getDimension(R.dimen.margin_36);
               
               TextView label = new TextView(this);
               LinearLayout.LayoutParams label_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                       LinearLayout.LayoutParams.WRAP_CONTENT);
               label_params.leftMargin = (int)getResources().getDimension(R.dimen.margin_36);
               label.setGravity(Gravity.CENTER);
               label.setText(pair.getName());
               label.setTextSize(14.0F);
               layout.addView(label, label_params);
               
               EditText input = new EditText(this);
               LinearLayout.LayoutParams input_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                                                                                    LinearLayout.LayoutParams.MATCH_PARENT);
               input.setTextSize(14.0F);
               input.setTextColor(getResources().getColor(R.color.light_gray));
               // The input starts with the pair's value, so the form opens prefilled with whatever
               // the pair carried.
               input.setText(pair.getValue());
               layout.addView(input, input_params);
               
               root.addView(layout, layoutParams);
               
               holder.label = label;
               holder.input = input;
               fieldViews.add(holder);
               if(setSaveButton){
                   //setup the save button
                   TextView saveBtn = new TextView(this);
                   saveBtn.setText(R.string.save);
                   saveBtn.setBackgroundColor(getResources().getColor(R.color.holo_blue_light));
                   // The click listener and, through activity, the service callback reach
                   // fieldViews, TAG, resultHandler and the message codes by this reference.
                   final  FillOutInformationActivity self = this ;
                   
                   saveBtn.setOnClickListener(new View.OnClickListener() {
                    
                    public void onClick(View v) {
                        //step1: check if all the fields are filled.
                        boolean allFieldsOK = true;
                        // Validation stops at the first empty input; TextUtils.isEmpty treats null
                        // or zero-length text as empty, so a field holding only spaces still
                        // counts as filled.
                        for(int i=0 ; i < self.fieldViews.size();i++){
                            FieldViewHolder holder = self.fieldViews.get(i);
                            if (TextUtils.isEmpty(holder.input.getText())){
                                allFieldsOK = false;
                                break;
                            }
                        }
                        final FillOutInformationActivity activity = self ;
                        if (allFieldsOK == false){
                            ToastUtil.show(R.string.fillout_full_hint);
                            return ;
                        }
                        //step 2: build the string of the json object
                        StringBuffer example = new StringBuffer();
                        // Keys and values are escaped with JSONObject.quote and joined with
                        // commas, with none after the last pair; labels "Name" and "Phone" with
                        // inputs "Ann" and "555" give {"Name":"Ann","Phone":"555"}.
                        example.append("{");
                        for(int i =0 ;i < self.fieldViews.size();i++){
                            FieldViewHolder holder = self.fieldViews.get(i);
                            example.append(JSONObject.quote(holder.label.getText().toString())+":"+JSONObject.quote(holder.input.getText().toString()));
                            if (i < self.fieldViews.size() -1 ){
                                example.append(",");
                            }
                        }
                        example.append("}");
                        AppLog.debug(self.TAG, "save:"+example.toString());
                        
                        //post json
                        ContestService.INSTANCE.submitContestInfo(example.toString(), new FeedCallbackAdapter(){
                            // Both callbacks only post a message to resultHandler and touch no
                            // views; the reply is parsed with JsonBaseParser and judged by its
                            // error code.
                            public void onResult(String data, String tag) {
                                final Message resultMsg = activity.resultHandler.obtainMessage();
                                AppLog.debug(activity.TAG, "onComplete,data:"+data);
                                JsonBaseParser response = new JsonBaseParser();
                                response.onRawResponse(data);
                                // Only an error code of 1 counts as a successful save; any other
                                // code, like a transport error in onError, shows the failure toast
                                // and keeps the form open.
                                int status = response.getErrorCode();
                                if (status == 1){
                                    resultMsg.what = activity.MSG_SAVE_OK;
                                }else{
                                    resultMsg.what = activity.MSG_SAVE_FAILED;
                                }
                                resultMsg.sendToTarget();
                            }
                            
                            public void onError(ServiceError error, String tag) {
                                final Message resultMsg = activity.resultHandler.obtainMessage();
                                resultMsg.what = activity.MSG_SAVE_FAILED;
                                resultMsg.sendToTarget();
                            }
                            
                            public void onStart(String data) {
                                
                            }
                            
                        });
                        
                    }
                });
                   
                   LinearLayout.LayoutParams saveBtnLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                           (int)getResources().getDimension(R.dimen.height_96));
                   saveBtnLayoutParams.topMargin = (int)getResources().getDimension(R.dimen.margin_36);
                   saveBtn.setGravity(Gravity.CENTER);
                   root.addView(saveBtn,saveBtnLayoutParams);
                   
               }
           }
         AppLog.debug(TAG, "root child ="+root.getChildCount());
        
    }
    
    @Override
    protected void onResume(){
        super.onResume();
    }

}
