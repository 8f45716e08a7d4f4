/*
 * Provides photo search with two states. With an empty query, hot words fetched from the server
 * float in a KeywordsFlow cloud. With a typed query, a result row shows the query and its photo
 * count. Tapping a cloud keyword or the result row opens GridFeedsActivity with the text as
 * "topics" and "search" as "type". Both requests pass this fragment's requestCallback, built with
 * this fragment and told apart by their tag strings. showTagResult, showHotWords and onTokenError
 * are the package-visible entry points for their outcomes. fillKeywords picks random,
 * case-insensitively distinct hot words to fill the cloud.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.analytics.Analytics;
import cn.dradaria.neoshare.login.rebuild.LoginUtils;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.HttpCallback;
import cn.dradaria.neoshare.service.http.HttpResponse;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.KeywordsFlow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class SearchPhotoFragment extends Fragment {

    private CustomSearchView searchView;

    private LinearLayout tagResultLayout;

    private KeywordsFlow keywordsFlow;

    private ArrayList<String> hotWords;

    private String[] keywords;

    private View mView;
    
    RequestManager mRequestManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequestManager = RequestManager.INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("llxie", "FirstPageFragment onCreateView");
        // A cached view is detached from its old parent and returned, so hot words are fetched
        // only when the view is first built.
        if (mView != null) {
            if (mView.getParent() != null) {
                ((ViewGroup)mView.getParent()).removeView(mView);
            }
            return mView;
        }
        mView = createView(inflater, container);
        // hotWords and keywords are created only here, on first view creation, so refreshKeywords
        // and showHotWords need onCreateView to have run first.
        hotWords = new ArrayList<String>();
        keywords = new String[8];        
        requestHotWords();
        return mView;
    }

    private View createView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.search_photo_layout, container, false);
        tagResultLayout = (LinearLayout)root.findViewById(R.id.search_tag_result);
        searchView = (CustomSearchView)root.findViewById(R.id.search_tag);
        searchView.setOnSearchListener(new CustomSearchView.OnSearchListener() {

            @Override
            public void onSearch(String key) {
                // An empty or null query hides the count row and redraws the cloud from the hot
                // words already held, without a new request.
                if (key == null || key.length() == 0) {
                    tagResultLayout.setVisibility(View.INVISIBLE);
                    searchMode = SearchMode.hotword;
                    refreshKeywords();
                } else {
                    // A non-empty query hides the keyword cloud and asks the server for the photo
                    // count of that key.
                    searchMode = SearchMode.searchword;   
                    Analytics.trackEvent("BannerMore", Analytics.AGEVT[26]);
                    keywordsFlow.setVisibility(View.GONE);
                    requestSearchCount(key);
                }
            }

        });
        tagResultLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the query at tap time, so the text opened is whatever the search box holds
                // then.
                String topics = searchView.getQuery();
                Intent intent = new Intent();
                intent.putExtra("topics", topics);
                intent.putExtra("type", "search");
                intent.setClass(getActivity(), GridFeedsActivity.class);
                startActivity(intent);
            }

        });
        
        keywordsFlow = (KeywordsFlow)root.findViewById(R.id.keywordsFlow);
        keywordsFlow.setDuration(800L);
        keywordsFlow.setOnKeywordClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                logEvent(Analytics.SEARCH_KEYS[1]);
                // The tapped view is a TextView in the cloud, and its shown text becomes the
                // topic.
                final String topics = ((TextView)v).getText().toString();
                Intent intent = new Intent();
                intent.putExtra("topics", topics);
                intent.putExtra("type", "search");
                intent.setClass(getActivity(), GridFeedsActivity.class);
                startActivity(intent);
            }
        });

        return root;
    }

    HttpCallback requestCallback = new HotWordsCallback(this);

    Handler mHandler = new SearchPhotoHandler(this);

    /**
     * Records whether the screen is showing hot words or a search result. It is set by the search
     * listener.
     */
    private SearchMode searchMode = SearchMode.hotword;

    enum SearchMode {
        hotword,
        searchword
    }

    private void requestSearchCount(String key) {
        logEvent(Analytics.SEARCH_KEYS[1]);
        // The login token is passed as the request parameter.
        String params = LoginUtils.getToken(getActivity());
        
        mRequestManager.getSearchPhotoCount(getActivity(), params, key, "requestSearchPhotoCount", requestCallback);
    }

    private void requestHotWords() {
        String params = LoginUtils.getToken(getActivity());
        mRequestManager.getHotWords(getActivity(), params, "requestHotWords", requestCallback);
    }

    /**
     * A null response shows a count of 0. A non-null response must carry an Integer, or the cast
     * fails. The query text is shown in opaque red.
     */
    final void showTagResult(HttpResponse response) {
        tagResultLayout.setVisibility(View.VISIBLE);
        ((TextView)tagResultLayout.findViewById(R.id.search_tag_str)).setText(searchView.getQuery());
        ((TextView)tagResultLayout.findViewById(R.id.search_tag_str)).setTextColor(0xffff0000);
        ((TextView)tagResultLayout.findViewById(R.id.search_tag_count)).setText(String.valueOf(response == null ? 0 : (Integer) response
                .getData()));
    }

    /**
     * A null response keeps the previous hot words. Otherwise the data must be a List<String>, and
     * it replaces the list entirely before the cloud is redrawn.
     */
    final void showHotWords(HttpResponse response) {
        if (response != null) {
            List<String> words = (List<String>)response.getData();
            hotWords.clear();
            hotWords.addAll(words);
            refreshKeywords();
        }
    }

    /**
     * Copies hotWords into a new array of exactly its size. With no hot words the cloud is made
     * visible but not redrawn.
     */
    public void refreshKeywords() {
        keywordsFlow.setVisibility(View.VISIBLE);
        if (hotWords != null) {
            int count = hotWords.size();
            keywords = new String[count];

            for (int i = 0; i < count; i++) {
                keywords[i] = hotWords.get(i);
            }
        }
        if (hotWords.size() > 0) {
            displayKeywords(keywords);
        }
    }

    /**
     * Clears the cloud before filling it, so words from an earlier fill are not kept.
     */
    private void displayKeywords(String keywords[]) {
        keywordsFlow.clearKeywords();
        fillKeywords(keywordsFlow, keywords);
        keywordsFlow.showKeywords(1);
    }

    /**
     * Needs a non-null entry in every slot, because each one is lower-cased.
     */
    private static void fillKeywords(KeywordsFlow keywordsFlow, String keywords[]) {
        Random random = new Random();
        if (keywords == null)
            return;
        int maxCount = keywords.length;

        // This lowers the shared static KeywordsFlow.MAX to the number of keywords. Nothing in
        // this method raises it again, so later fills are capped at the smaller number. An empty
        // array leaves MAX alone and adds nothing.
        if (maxCount > 0 && KeywordsFlow.MAX > maxCount)
            KeywordsFlow.MAX = maxCount;
        String[] texts = new String[KeywordsFlow.MAX];
        for (int i = 0; i < KeywordsFlow.MAX; i++) {
            texts[i] = "";
        }

        // Counts case-insensitively distinct words. Example: {"Cat","dog","cat"} gives 2, so at
        // most 2 keywords are added even though MAX becomes 3.
        HashSet<String> distinct = new HashSet<String>();
        for (String k : keywords) {
            distinct.add(k.toLowerCase());
        }
        int distinctCount = distinct.size();

        // Bounding the loop by distinctCount means an unplaced word always exists, so the random
        // retries below end once one is drawn.
        for (int i = 0; i < KeywordsFlow.MAX && i < distinctCount && maxCount > 0; i++) {
            int index = random.nextInt(maxCount);
            String text = keywords[index].toLowerCase();
            boolean found = false;
            // place the keyword in the first free slot, picking another one if it is already placed
            for (int j = 0; j < KeywordsFlow.MAX; j++) {
                if (texts[j].equals("")) {
                    texts[j] = text;
                    found = true;
                    break;
                }
                if (texts[j].equals(text)) {
                    found = false;
                    index = random.nextInt(maxCount);
                    text = keywords[index].toLowerCase();
                    // Setting j to -1 restarts the scan at slot 0 after the loop increment, so the
                    // newly drawn word is checked against every placed word.
                    j = -1;
                    continue;
                }
            }
            // Adds the original-case spelling at the chosen index, while the duplicate check used
            // lower case.
            keywordsFlow.addKeyword(found ? keywords[index] : "");
        }
    }
    
    /**
     * Reports the event under analytics category 9, as the search-user screen does.
     */
    private void logEvent(String eventID) {
        Analytics.onEvent(9, eventID);
    }
    
    final void onTokenError() {
        AppUtils.handleTokenError(XApplication.getContext());
    }
}
