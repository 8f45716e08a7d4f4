/*
 * Keeps the latest CommentSnippet in a static field and persists it through SecurePrefs as a
 * version number plus a JSON string. saveSnippets always replaces the memory copy but rewrites
 * storage only when the version differs from the stored one. getSnippets serves the memory copy
 * when there is one, and otherwise rebuilds a snippet list from the stored JSON array.
 */
package cn.dradaria.neoshare.repository.prefs;

import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.CommentSnippet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentSnippetCache {

    private static CommentSnippet cachedSnippets = null;

    public static void saveSnippets(CommentSnippet snippets) {
        if (snippets != null) {
            cachedSnippets = snippets;
            // Example: with stored version 3, an incoming 3 leaves storage untouched and an
            // incoming 4 writes both keys. The -1 default makes the first save write, unless the
            // incoming version is itself -1.
            int version = SecurePrefs.getInt2(XApplication.getContext(), "key_comment_snippet_version", -1);
            if (version != snippets.version) {
                SecurePrefs.putInt(XApplication.getContext(), "key_comment_snippet_version", snippets.version);

                String snippetsJson = snippets.toJsonString();
                if (snippetsJson != null) {
                    SecurePrefs.putString(XApplication.getContext(), "key_comment_snippet_json", snippets.toJsonString());
                }
            }
        }
    }

    public static CommentSnippet getSnippets() {
        CommentSnippet snippets = null;
        if (cachedSnippets != null) {
            snippets = cachedSnippets;
        } else {
            // The rebuilt object is not stored back into cachedSnippets, so every call before a
            // save parses again. A JSONException ends the loop and returns the entries added so
            // far. Reading expects a JSON array of snippet objects.
            String snippetsJson = SecurePrefs.getString2(XApplication.getContext(), "key_comment_snippet_json", null);
            if (snippetsJson != null) {
                snippets = new CommentSnippet();
                snippets.commentList = new ArrayList<>();
                try {
                    JSONArray arraySnippet = new JSONArray(snippetsJson);
                    int length = arraySnippet.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject obj = arraySnippet.getJSONObject(i);
                        CommentSnippet.Snippet snippet = ((CommentSnippet.Snippet) null).fromJson(obj);
                        snippets.commentList.add(snippet);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return snippets;
    }
}
