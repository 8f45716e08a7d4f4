/*
 * Shows a horizontal row of up to six quick-reply phrases taken from CommentSnippetCache, shuffled
 * each time the view is built. init sets up the RecyclerView and adapter, then loadSnippets fills
 * the adapter or hides the whole view when nothing is cached. Tapping a phrase passes its text to
 * SnippetListener, which CommentEditor implements to append it to the comment box.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.CommentSnippet;
import cn.dradaria.neoshare.repository.prefs.CommentSnippetCache;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.flexibledivider.VerticalDividerItemDecoration;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 普通评论快捷 view
 */
public class CommentSnippetView extends LinearLayout {

    private RecyclerView recyclerView;
    private SnippetAdapter adapter;
    private SnippetListener listener;

    public CommentSnippetView(Context context) {
        super(context);
        init();
    }

    public CommentSnippetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CommentSnippetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_comment_snippet, this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The list scrolls horizontally, and the transparent dimen_18 dividers serve only as
        // spacing between phrases.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new VerticalDividerItemDecoration.Builder(getContext())
                .sizeResId(R.dimen.dimen_18).colorResId(R.color.transparent).build());
        adapter = new SnippetAdapter(getContext());
        recyclerView.setAdapter(adapter);
        // Runs only at construction, so the row reflects the cache at that moment and later cache
        // changes are not picked up.
        loadSnippets();
    }

    public void setListener(SnippetListener listener) {
        this.listener = listener;
    }

    private void loadSnippets() {
        CommentSnippet snippetCache = CommentSnippetCache.getSnippets();
        if (snippetCache != null && snippetCache.commentList != null
                && snippetCache.commentList.size() != 0) {
            NeoLog.debug("CommentSnippetView", "snippet: " + snippetCache.toString());
            List<CommentSnippet.Snippet> list = snippetCache.commentList;
            // Shuffles the cached list in place, which also reorders the cache's own list object,
            // then takes the first six. Ten cached phrases give six random ones; four give all
            // four in random order.
            Collections.shuffle(list);
            if (list.size() > 6) {
                List<CommentSnippet.Snippet> tmp = new ArrayList<CommentSnippet.Snippet>();
                for (int i = 0; i < 6; i++) {
                    tmp.add(list.get(i));
                }
                adapter.setData(tmp);
            } else {
                adapter.setData(list);
            }
        } else {
            NeoLog.debug("CommentSnippetView", "snippet empty");
            // A null or empty cache hides the whole row rather than leaving a blank strip.
            setVisibility(GONE);
        }
    }

    private class SnippetAdapter extends CommonRcvAdapter<CommentSnippet.Snippet> {

        class SnippetViewHolder extends RecyclerView.ViewHolder {
            TextView title;

            public SnippetViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.tv_comment);
            }
        }

        public SnippetAdapter(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
            return new SnippetViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_comment_snippet, parent, false));
        }

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int headerCount, int position) {
            super.onBindContentViewHolder(holder, headerCount, position);
            final CommentSnippet.Snippet snippet = items.get(position);
            SnippetViewHolder viewHolder = (SnippetViewHolder) holder;
            viewHolder.title.setText(snippet.content);
            // The listener field is read at click time, so a listener set after binding still
            // receives the phrase.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, CommentSnippetView.class);
                    if (listener != null) {
                        listener.onSnippetSelected(snippet.content);
                    }
                }
            });
        }
    }

    /**
     * Package-private; CommentEditor implements it to receive the tapped phrase's text.
     */
    interface SnippetListener {
        void onSnippetSelected(String str);
    }
}
