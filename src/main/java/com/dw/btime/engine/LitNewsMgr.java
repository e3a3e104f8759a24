/*
 * Keeps two in-memory article lists, the news feed and the favorites, in step with the server and
 * the LitNewsDao cache. Request methods send RPCs through mRPCClient. Their afterResponse
 * callbacks update the lists: refresh replaces a list and otherwise a page is appended. Adding or
 * removing a favorite also flips the liked flag on the cached row. The feed is loaded lazily from
 * the cache, and getLitNew searches the feed before the favorites.
 */
package com.dw.btime.engine;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.library.api.LibArticle;
import com.bravero.webser.library.api.LibArticleListRes;
import com.bravero.webser.library.api.LibArticleRes;
import com.dw.btime.engine.dao.LitNewsDao;
import com.dw.btime.util.MD5Digest;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LitNewsMgr extends BaseMgr {
    /**
     * The row limit when the feed is loaded from the cache.
     */
    public static final int MAX_NEWS_COUNT = 20;
    private List<LibArticle> favorites = null;
    private List<LibArticle> newsList = null;

    /**
     * Maps an image URL to the file <lit news cache>/<md5 of url>.jpg. An empty or null url gives
     * "". If MD5 is unavailable, the raw URL is used as the file name.
     */
    static public String getLocalCacheFileName(String url) {
        String cacheFilePath;
        if (TextUtils.isEmpty(url)) {
            cacheFilePath = "";
        } else {
            try {
                MD5Digest digest = new MD5Digest();
                url = digest.md5crypt(url);
            } catch (NoSuchAlgorithmException ex) {
            }
            String fullFolder = Config.getLitNewsCachePath();
            cacheFilePath = fullFolder + File.separator + url + ".jpg";
        }
        return cacheFilePath;
    }

	LitNewsMgr() {
		super("RPC-LitNewsMgr");
	}

	@Override
	void init(Context context) {
		super.init(context);
	}

	@Override
	void release() {
		super.release();
	}

	/**
	 * A linear scan in which articles with a null id never match. Returns the first match, or null
	 * when list is null or holds no match.
	 */
	private LibArticle findArticle(List<LibArticle> list, int id) {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				LibArticle object = list.get(i);
				if (object.getId() != null && id == object.getId()) {
					return object;
				}
			}
		}
		return null;
	}

	/**
	 * Only an article that is in the feed can be added, and an existing favorite is not added
	 * twice. New favorites go to the front.
	 */
	private void addFavorite(int id) {
		LibArticle object = findArticle(favorites, id);
		if (object == null) {
			object = findArticle(newsList, id);
			if (object != null) {
				if (favorites == null) {
					favorites = new ArrayList<LibArticle>();
				}
				favorites.add(0, object);
			}
		}
	}

	/**
	 * Removes only the first article with that id.
	 */
	private void removeFavorite(int id) {
		if (favorites != null) {
			for (int i = 0; i < favorites.size(); i++) {
				LibArticle object = favorites.get(i);
				if (object.getId() != null && id == object.getId()) {
					favorites.remove(i);
					break;
				}
			}
		}
	}

    public LibArticle getLitNew(int id) {
        LibArticle object = findArticle(newsList, id);
        if (object == null) {
            object = findArticle(favorites, id);
        }
        return object;

    }

    /**
     * A null id is treated as 0. The first entry with that id in each list is replaced by object.
     * The cache row is then updated even if neither list held the article.
     */
    public void updateLitNew(LibArticle object) {
        if (object != null) {
            int id = 0;
            if (object.getId() != null) {
                id = object.getId();
            }
            if (newsList != null) {
                for (int i = 0; i < newsList.size(); i++) {
                    LibArticle o = newsList.get(i);
                    if (o != null && o.getId() != null && o.getId() == id) {
                        newsList.set(i, object);
                        break;
                    }
                }
            }
            if (favorites != null) {
                for (int i = 0; i < favorites.size(); i++) {
                    LibArticle o = favorites.get(i);
                    if (o != null && o.getId() != null && o.getId() == id) {
                        favorites.set(i, object);
                        break;
                    }
                }
            }
            LitNewsDao.Instance().updateNew(object);
        }
    }

	public boolean isFavorite(int id) {
		LibArticle object = findArticle(favorites, id);
		return object != null;
	}

	/**
	 * Reloads from the cache whenever the list is null or empty, so an empty feed reads the cache
	 * on every call.
	 */
	public List<LibArticle> getLitNewsList() {
		if (newsList == null || newsList.isEmpty()) {
			newsList = LitNewsDao.Instance().queryNewsList(
					Integer.toString(MAX_NEWS_COUNT));
		}
		return newsList;
	}
	
	public void deleteAll()
    {
        if(favorites!=null)
            favorites.clear();
        LitNewsDao.Instance().deleteAll();
        
    }
	/**
	 * start and count are sent only when positive. On success with refresh, onResponse replaces
	 * the cached rows with the returned page. afterResponse then replaces newsList, even with a
	 * null list, or appends to it. "count" goes into the bundle whatever the rc.
	 */
	public int refreshLitNewsList(final int count, long start, final boolean refresh) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (start > 0) {
			params.put("start", start);
		}
		if (count > 0) {
			params.put("count", count);
		}

		CloudCommand.OnResponseListener o = new CloudCommand.OnResponseListener() {
			@Override
			public void onResponse(int what, int rc, Object obj) {
				if (rc == 0 && refresh){
					LibArticleListRes res = (LibArticleListRes) obj;
                    List<LibArticle> list = res.getList();
                    LitNewsDao.Instance().deleteAll();
                    LitNewsDao.Instance().insert(list);
                }
			}

			@Override
			public void afterResponse(int what, int rc, Object obj, Bundle bundle) {
				bundle.putInt("count", count);
				if (rc == 0) {
					LibArticleListRes res = (LibArticleListRes) obj;
					List<LibArticle> list = res.getList();
					if (refresh) {
						newsList = list;
					} else if (list != null) {
						if (newsList == null) {
							newsList = new ArrayList<LibArticle>();
						}
						newsList.addAll(list);
					}
				}
			}
		};
		return mRPCClient.runGet("/news/get", params, LibArticleListRes.class,
				o, null);
	}

	public List<LibArticle> getFavoriteList() {
		return favorites;
	}

	/**
	 * Works like refreshLitNewsList but for favorites. count is always sent, paging is by id
	 * through startType, and nothing is cached. refresh and count go into the bundle whatever the
	 * rc.
	 */
	public int requestFavoriteNews(final int count, long start,
			final boolean refresh) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (start > 0) {
			params.put("start", start);
		}
		params.put("count", count);
		params.put("startType", "id");

		CloudCommand.OnResponseListener o = new CloudCommand.OnResponseListener() {
			@Override
			public void onResponse(int what, int rc, Object obj) {
			}

			@Override
			public void afterResponse(int what, int rc, Object obj, Bundle bundle) {
				if (rc == 0) {
					LibArticleListRes res = (LibArticleListRes) obj;
					List<LibArticle> list = res.getList();
					if (refresh) {
						favorites = list;
					} else if (list != null) {
						if (favorites == null) {
							favorites = new ArrayList<LibArticle>();
						}
						favorites.addAll(list);
					}
				}
				bundle.putBoolean("refresh", refresh);
				bundle.putInt("count", count);
			}
		};
		return mRPCClient.runGet("/news/favorite/get", params,
				LibArticleListRes.class, o, null);
	}

	/**
	 * On success, the article joins favorites if it is in the feed, and its cached row, if there
	 * is one, is marked liked. item_id goes into the bundle whatever the rc.
	 */
	public int requestAddFavorite(final int id) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		CloudCommand.OnResponseListener o = new CloudCommand.OnResponseListener() {
			@Override
			public void onResponse(int what, int rc, Object obj) {
			}

			@Override
			public void afterResponse(int what, int rc, Object obj, Bundle bundle) {
				if (rc == 0) {
					addFavorite(id);
                    LibArticle object = LitNewsDao.Instance().queryNew(id);
                    if (object != null) {
                        object.setLiked(true);
                        LitNewsDao.Instance().updateNew(object);
                    }
                }

				bundle.putInt("item_id", id);
			}
		};
		return mRPCClient.runPost("/news/favorite/add", params, null,
				CommonRes.class, o);
	}

	/**
	 * Mirrors requestAddFavorite: on success it removes the favorite and clears liked on the
	 * cached row.
	 */
	public int requestRemoveFavorite(final int id) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		CloudCommand.OnResponseListener o = new CloudCommand.OnResponseListener() {
			@Override
			public void onResponse(int what, int rc, Object obj) {
			}

			@Override
			public void afterResponse(int what, int rc, Object obj, Bundle bundle) {
				if (rc == 0) {
					removeFavorite(id);
                    LibArticle object = LitNewsDao.Instance().queryNew(id);
                    if (object != null) {
                        object.setLiked(false);
                        LitNewsDao.Instance().updateNew(object);
                    }
                }

				bundle.putInt("item_id", id);
			}
		};
		return mRPCClient.runPost("/news/favorite/del", params, null,
				CommonRes.class, o);

	}

    
	/**
	 * Both listener callbacks are empty, so the fetched article changes no list or cache here.
	 */
	public int requestNewById(final int id, String secret) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		params.put("secret", secret);
		CloudCommand.OnResponseListener o = new CloudCommand.OnResponseListener() {
			@Override
			public void onResponse(int what, int rc, Object obj) {
			}

			@Override
			public void afterResponse(int what, int rc, Object obj, Bundle bundle) {
			}
		};
		return mRPCClient.runGet("/lib/article/get/by/id", params,
				LibArticleRes.class, o, null);
	}
}
