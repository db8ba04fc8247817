/*
 * Caches the current user's article shares in memory and wraps the share endpoints of the HTTP
 * API. init fetches the whole list, parses each JSON object into a ShareEntity, swaps the result
 * in as the cache and marks the manager initialised. getAll serves that cache once initialised and
 * otherwise falls back to init, while getAllForceRefresh always refetches. While initialised the
 * manager is registered with EventManager, and handleEvent pushes newly reported unread shares
 * onto the front of the cache. clear drops the cache and the init flag, so the next getAll goes
 * back to the server.
 */
package com.melvalor.xuanwen.test;

import android.content.Context;

import com.melvalor.xuanwen.entity.ShareEntity;
import com.melvalor.xuanwen.entity.UnReadShareEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareManager extends MsgAbsManager implements IChildManager, EventManager.EventListener {

    private static final String TAG = "ShareManager";

    /**
     * Lazily created by getInstance; the Context of the first call is the one kept, and later
     * contexts are ignored.
     */
    private static ShareManager m_instance = null;

    /**
     * Replaced wholesale by init and clear; only handleEvent and deleteChild change the list in
     * place.
     */
    private List<ShareEntity> shares;

    protected ShareManager(Context context) {
        super(context);
        this.shares = new ArrayList<ShareEntity>();
    }

    public static ShareManager getInstance(Context context) {
        if (m_instance == null) {
            m_instance = new ShareManager(context);
        }

        return m_instance;
    }

    /**
     * A fresh list rather than clearing the old one, so a list already handed out by getAll keeps
     * its contents; resetting the init flag makes the next getAll call init.
     */
    public synchronized void clear() {
        this.shares = new ArrayList<ShareEntity>();
        setInit(false);
    }

    /**
     * 粘贴和分享(原创)
     */
    @Override
    public ResultData createChild(HashMap<String, String> map) {
        // article_id goes into the URL path and is removed so it is not also posted as a form
        // field; the caller's map is changed by this.
        String articleId = map.get("article_id");
        map.remove("article_id");
        return APIHttpClientConnection.post(String.format("https://iapi.service.example/iapi/article/%s/share/", articleId), map, context);
    }

    public ResultData createReShare(String shareId, Map map) {
        // Neither this nor createChild adds to the cache, so a new share shows up only through
        // handleEvent or a later refresh.
        return APIHttpClientConnection.post(String.format("https://iapi.service.example/iapi/article/reshare/%s/", shareId), map, context);
    }

    @Override
    public ResultData deleteChild(String id) {
        ResultData rData = APIHttpClientConnection.delete(String.format("http://iapi.service.example/iapi/article/share/%s/", id), context);
        // The cache is pruned only after the server confirmed the delete; when not initialised
        // there is nothing to prune, since the next init fetches the list without it.
        if (ResultManager.isOk(rData) && isInit()) {
            ShareEntity entity = getChildByIdFromMem(id);
            if (entity != null) {
                shares.remove(entity);
            }
        }
        return rData;
    }

    @Override
    public ResultData getAll() {
        ResultData rData = ResultManager.createSuccessData(this.shares);
        // Once initialised, the result carries the live cached list itself, which handleEvent may
        // later prepend to.
        return (isInit()) ? rData : init();
    }

    @Override
    public ResultData getAllForceRefresh() {
        return init();
    }

    @Override
    public ResultData getChildById(String id) {
        // Always a network call; the in-memory cache is not consulted.
        return APIHttpClientConnection.get("http://iapi.service.example/iapi/article/share/" + id + "/", context);
    }

    /**
     * Linear search comparing with entity.id.equals, so each cached entity needs a non-null id;
     * returns null on an empty cache or an unknown id.
     */
    public ShareEntity getChildByIdFromMem(String id) {
        if (this.shares.size() > 0) {
            for (ShareEntity entity : this.shares) {
                if (entity.id.equals(id)) {
                    return entity;
                }
            }
        }
        return null;
    }

    @Override
    public void handleEvent() {
        // The unread list is read even when not initialised, but merged only when a cache exists.
        List<UnReadShareEntity> unReadEntities = EventManager.getInstance(context).getUnreadShares();
        if (isInit()) {
            synchronized (this) {
                // Each unread share is inserted at index 0 unless its id is already cached.
                // Example: cache [A, B] with unread [C, D, A] gives [C, A, B], then [D, C, A, B];
                // A is skipped, and new items end up in reverse of their unread order.
                for (UnReadShareEntity entity : unReadEntities) {
                    boolean isExists = false;
                    for (ShareEntity share : shares) {
                        if (share.id.equals(entity.share.id)) {
                            isExists = true;
                            break;
                        }
                    }
                    if (!isExists) {
                        shares.add(0, entity.share);
                    }
                }
            }
        }
    }

    @Override
    protected ResultData init() {
        // Deregistering first keeps handleEvent from merging into the old list during the refetch;
        // the listener is added back below only if a cache exists afterwards.
        EventManager.getInstance(this.context).removeEventListener(this);
        ResultData rData = APIHttpClientConnection.get("http://iapi.service.example/iapi/article/share/", this.context);
        if (ResultManager.isOk(rData)) {
            // A new list, so the one a screen's adapter holds is never changed off its thread;
            // it replaces the cached one only once it is whole.
            List<ShareEntity> shares = new ArrayList<ShareEntity>();
            try {
                // The body must be a JSON array string; any element that fails to parse turns the
                // whole call into a failure and leaves the previous cache and init flag untouched.
                JSONArray shareArr = new JSONArray((String) rData.getData());
                for (int i = 0; i < shareArr.length(); i++) {
                    JSONObject subject = shareArr.getJSONObject(i);
                    ShareEntity entity = ShareEntity.getInstanceFromJson(subject);
                    shares.add(entity);
                }
                this.shares = shares;
                // On success the caller receives the parsed list instead of the raw JSON string.
                rData.setData(this.shares);
                setInit(true);
            } catch (JSONException e) {
                rData = ResultManager.createFailData("ShareManager init()错误 " + e.getMessage());
            }
        }
        // A failed refresh keeps the cached list, and so keeps merging new shares into it.
        if (isInit()) {
            EventManager.getInstance(this.context).addEventListener(this);
        }

        return rData;
    }
}
