/*
 * Wraps android.util.Log with a global on/off switch, a default tag and the splitting of long
 * messages, and fans HTTP lifecycle events out to a list of IHttpLogListener observers. The d, i,
 * w and e helpers check LOG_ENABLE, then printChunked splits the text and printLog maps the
 * numeric level to a Log method. The logHttpLog methods are what CallChain calls with the listener
 * list from HttpGlobalConfig; each does nothing on a null list or a null request and skips null
 * listeners.
 */
package com.dw.cloudcommand.log;

import android.util.Log;

import com.dw.cloudcommand.Request2;
import com.dw.cloudcommand.Response2;
import com.dw.cloudcommand.interceptors.IRequestInterceptor;
import com.dw.cloudcommand.interceptors.IResponseInterceptor;

import java.util.List;

public class Logger {

    /**
     * 3072 characters per log call.
     */
    private static final int MAX_LOG_SIZE = 1024 * 3;
    public static boolean LOG_ENABLE = true;
    public static boolean LOG_EVENT;


    // Levels: 1 debug, 2 info, 3 warn, 4 error
    public static void printLog(final int level, final String tag, final String content, final Throwable e) {
        // Null content prints nothing; any level other than 2, 3 or 4, including 1, falls to
        // debug; the throwable is passed on only at warn and error.
        if (null != content) {
            switch (level) {
                case 2:
                    Log.i(tag, content);
                    break;
                case 3:
                    Log.w(tag, content, e);
                    break;
                case 4:
                    Log.e(tag, content, e);
                    break;
                default:
                    Log.d(tag, content);
                    break;
            }
        }
    }

    // Long messages are printed in pieces of at most MAX_LOG_SIZE characters
    public static void printChunked(final int level, final String tag, final String msg, final Throwable e) {
        // msg must be non-null, as its length is read before printLog's null check; a message
        // shorter than 3072 characters is printed in one call.
        if (msg.length() < MAX_LOG_SIZE) {
            printLog(level, tag, msg, e);
        } else {
            // A 7000-character message prints pieces 0–3072, 3072–6144 and 6144–7000, each with
            // the same throwable, so a stack trace appears once per piece; a message of exactly
            // 3072 characters takes this path as a single piece.
            for (int i = 0; i < msg.length(); i += MAX_LOG_SIZE) {
                printLog(level
                        , tag, msg.substring(i, i + MAX_LOG_SIZE > msg.length() ? msg.length() : i + MAX_LOG_SIZE)
                        , e);
            }
        }
    }

    public static void d(String msg) {
        // The tag-less overloads all use "Cloudcommand" as the tag.
        d("Cloudcommand", msg);
    }

    public static void d(String tag, String msg) {
        // LOG_ENABLE gates every level, including errors.
        if (LOG_ENABLE) {
            printChunked(1, tag, msg, null);
        }
    }

    public static void e(String msg) {
        e("Cloudcommand", msg);
    }

    public static void e(String msg, Throwable e) {
        e("Cloudcommand", msg, e);
    }

    public static void e(String tag, String msg) {
        if (LOG_ENABLE) {
            printChunked(4, tag, msg, null);
        }

    }

    public static void e(String tag, String msg, Throwable e) {
        if (LOG_ENABLE) {
            printChunked(4, tag, msg, e);
        }

    }


    public static void i(String msg) {
        i("Cloudcommand", msg);
    }

    public static void i(String tag, String msg) {
        if (LOG_ENABLE) {
            printChunked(2, tag, msg, null);
        }

    }

    public static void w(String msg) {
        w("Cloudcommand", msg);
    }

    public static void w(Throwable e) {
        w("Cloudcommand", e);
    }

    public static void w(String tag, String msg) {
        if (LOG_ENABLE) {
            printChunked(3, tag, msg, null);
        }
    }

    public static void w(String tag, Throwable e) {
        if (LOG_ENABLE) {
            // An empty message, so only the throwable is shown at warn level.
            printChunked(3, tag, "", e);
        }
    }


    /**
     * The dispatch methods below share one pattern: skip all on a null list or request, skip null
     * entries, call one listener method with the arguments unchanged.
     */
    public static void logHttpLogTaskGenerated(List<IHttpLogListener> observers, Request2 request) {
        if (observers != null && request != null) {
            for (IHttpLogListener observer : observers) {
                if (observer != null) {
                    observer.onTaskGenerated(request);
                }
            }
        }
    }

    public static void logHttpLogTaskCanceled(List<IHttpLogListener> observers, Request2 request) {
        if (observers != null && request != null) {
            for (IHttpLogListener observer : observers) {
                if (observer != null) {
                    observer.onTaskCanceled(request);
                }
            }
        }
    }

    public static void logHttpLogTaskChainStart(List<IHttpLogListener> observers, Request2 request) {
        if (observers != null && request != null) {
            for (IHttpLogListener observer : observers) {
                if (observer != null) {
                    observer.onTaskChainStart(request);
                }
            }
        }
    }

    public static void logHttpLogTaskChainEnd(List<IHttpLogListener> observers, Request2 request) {
        if (observers != null && request != null) {
            for (IHttpLogListener observer : observers) {
                if (observer != null) {
                    observer.onTaskChainEnd(request);
                }
            }
        }
    }

    public static void logHttpLogRequestInterceptorRunStart(List<IHttpLogListener> observers,
                                                            IRequestInterceptor interceptor,
                                                            Request2 request) {
        if (observers != null && request != null) {
            for (IHttpLogListener observer : observers) {
                if (observer != null) {
                    observer.onRequestInterceptorRunStart(interceptor,
                            request);
                }
            }
        }
    }

    public static void logHttpLogRequestInterceptorRunEnd(List<IHttpLogListener> observers,
                                                          IRequestInterceptor interceptor,
                                                          Request2 request,
                                                          Response2 response) {
        // The response may be null here, meaning the interceptor passed the request on; listeners
        // receive it as is.
        if (observers != null && request != null) {
            for (IHttpLogListener observer : observers) {
                if (observer != null) {
                    observer.onRequestInterceptorRunEnd(interceptor,
                            request, response);
                }
            }
        }
    }

    public static void logHttpLogResponseInterceptorRunStart(List<IHttpLogListener> observers,
                                                             IResponseInterceptor interceptor,
                                                             Request2 request,
                                                             Response2 response) {
        if (observers != null && request != null) {
            for (IHttpLogListener observer : observers) {
                if (observer != null) {
                    observer.onResponseInterceptorRunStart(interceptor,
                            request, response);
                }
            }
        }
    }

    public static void logHttpLogResponseInterceptorRunEnd(List<IHttpLogListener> observers,
                                                           IResponseInterceptor interceptor,
                                                           Request2 request,
                                                           Response2 response) {
        if (observers != null && request != null) {
            for (IHttpLogListener observer : observers) {
                if (observer != null) {
                    observer.onResponseInterceptorRunEnd(interceptor,
                            request, response);
                }
            }
        }
    }

    public static void logHttpLogFinalResponseGet(List<IHttpLogListener> observers,
                                                  Request2 request,
                                                  Response2 response) {
        // Response may be null and is forwarded unchanged; DefaultHttpLogListener and
        // SimpleHttpLogListener both log that case at warn.
        if (observers != null && request != null) {
            for (IHttpLogListener observer : observers) {
                if (observer != null) {
                    observer.onFinalResponseGet(request, response);
                }
            }
        }
    }
}
