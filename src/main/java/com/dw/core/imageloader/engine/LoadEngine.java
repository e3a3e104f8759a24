/*
 * Runs image load work on background thread pools and delivers the results to views on the main
 * thread, through one shared instance. runRequest sends synchronous work to the cache pool and
 * runDownloadRequest sends asynchronous work to the download pool; a request flagged as
 * independent goes to an unbounded third pool instead. Worker code hands its Response back through
 * sendToMainHandler or setPlaceholder. If already on the main looper, these apply it at once;
 * otherwise they post message codes 10, 11 or 12 to mainHandler. Either way showResult, showError
 * or showPlaceholder applies the pre-draw hook, writes into an ImageView or ITarget, and the
 * Response is released with unInit afterwards.
 */
package com.dw.core.imageloader.engine;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.dw.cloudcommand.log.Logger;
import com.dw.core.imageloader.R;
import com.dw.core.imageloader.gif.GifDrawable;
import com.dw.core.imageloader.lifecycle.LifeCycleManager;
import com.dw.core.imageloader.listener.OnPreDrawListener;
import com.dw.core.imageloader.processor.LoadProcessor;
import com.dw.core.imageloader.request.Request2;
import com.dw.core.imageloader.request.RequestManager;
import com.dw.core.imageloader.request.Response;
import com.dw.core.imageloader.request.target.BaseTarget;
import com.dw.core.imageloader.request.target.ITarget;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Işlemlerimizi Runnable'a koymamızı ve yürütmeyi sağlar
 * Bunun ayrıca:: LifeCycleManager aracılığıyla image bileşenleriyle bağlanması gerekir
 */
public class LoadEngine {

    /**
     * volatile is required by the double-checked locking in getInstance, so another thread never
     * sees a reference to a half-constructed engine.
     */
    public static volatile LoadEngine instance;

    /**
     * Bound to the main looper; what 10 means success, 11 failure and 12 placeholder, and msg.obj
     * must be a Response.
     */
    public Handler mainHandler;
    /**
     * Installed as the uncaught exception handler on every thread made by the three thread
     * factories below; the connectionExecutor thread comes from Executors and does not get it.
     */
    public CrashHandler crashHandler;

    /**
     * A single worker thread, so closeConnection tasks run one at a time in the order they were
     * submitted.
     */
    public ExecutorService connectionExecutor;
    /**
     * Holds either the caller's pool or the default 4-thread pool built in the constructor; used
     * for asynchronous requests.
     */
    public ExecutorService downloadExecutor;
    /**
     * Holds either the caller's pool or the default 6-thread pool built in the constructor; used
     * for synchronous requests.
     */
    public ExecutorService cacheExecutor;
    // Çekirdek iş parçacığı sayısı 0'dır ve maksimum iş parçacığı sayısı sınırsızdır. Zaman aşımı 3 saniye olarak ayarlanmıştır.
    public ExecutorService independenceExecutor;

    /**
     * Maps Activities, Fragments and Views to their RequestManager; the with overloads all
     * delegate to it.
     */
    public LifeCycleManager mLifeManager;

    /**
     * Cache Yürütücü ve Download Yürütücü Hafif Değişkenliğe Sahip; Lütfen bu özelliği iş isteklerinize göre seçin
     * @param cacheExecutor cachleme işlemleri için iş Parçacığı Havuzu
     * @param downloadExecutor download için iş Parçacığı Havuzu
     */
    public LoadEngine(ExecutorService cacheExecutor, ExecutorService downloadExecutor) {
        // Set before any pool is built, because the thread factories read this field each time
        // they create a thread.
        crashHandler = CrashHandler.getInstance();

        connectionExecutor = Executors.newSingleThreadExecutor();

        // A null argument means the default pool is built; core and max are both 6, and since the
        // deque is unbounded offer never fails, so the pool never grows past 6 threads.
        if(cacheExecutor == null){
            // Çekirdek iş parçacığı sayısı 6; maksimum iş parçacığı sayısı 6; iş parçacığı boşalma zaman aşımı 30 saniye olarak ayarlanmıştır; görev kuyruğunda LinkedBlockingDeque'in offer() metodu offerFirst() ile değiştirildi, yeni görevler önce yürütülür
            final ThreadPoolExecutor executorService = new ThreadPoolExecutor(6, 6, 30, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>() {
                // ThreadPoolExecutor.execute calls offer when all core threads are busy; putting
                // the task at the head, where take() reads from, makes waiting tasks run newest
                // first. With A, B, C queued in that order, C runs next.
                @Override
                public boolean offer(@NonNull Runnable runnable) {
                    return offerFirst(runnable);
                }
            }, new ThreadFactory() {
                // Starts at 1, so threads are named LoadEngine-Cache1, LoadEngine-Cache2, and so
                // on.
                private final AtomicInteger threadCounter = new AtomicInteger(1);

                @Override
                public Thread newThread(@NonNull Runnable r) {
                    Thread thread = new Thread(r, "LoadEngine-Cache" + threadCounter.getAndIncrement());
                    // A new Thread inherits daemon status and priority from the thread that
                    // creates it; these resets give pool threads the same settings whichever
                    // caller triggered their creation.
                    if (thread.isDaemon()) {
                        thread.setDaemon(false);
                    }
                    if (thread.getPriority() != Thread.NORM_PRIORITY) {
                        thread.setPriority(Thread.NORM_PRIORITY);
                    }
                    // An exception escaping a task goes to crashHandler instead of the default
                    // handler.
                    thread.setUncaughtExceptionHandler(crashHandler);
                    return thread;
                }
            });
            // This assigns the parameter, which shadows the field; the field is set from it
            // further down.
            cacheExecutor = executorService;
            // iş parçacığı havuzu, çekirdek iş parçacığının boşta kalan zaman aşımına izin verir
            executorService.allowCoreThreadTimeOut(true);
        }

        // The default download pool has 4 threads with a 10 second idle timeout, and the same
        // newest-first queue as the cache pool.
        if(downloadExecutor == null){
            // iş parçacığı oluştur
            final ThreadFactory downThreadFactory = new ThreadFactory() {
                // Counter for thread names LoadEngine-Down1, LoadEngine-Down2, and so on.
                private final AtomicInteger threadCounter = new AtomicInteger(1);

                @Override
                public Thread newThread(@NonNull Runnable r) {
                    Thread thread = new Thread(r, "LoadEngine-Down" + threadCounter.getAndIncrement());
                    if (thread.isDaemon()) {
                        thread.setDaemon(false);
                    }
                    if (thread.getPriority() != Thread.NORM_PRIORITY) {
                        thread.setPriority(Thread.NORM_PRIORITY);
                    }
                    thread.setUncaughtExceptionHandler(crashHandler);
                    return thread;
                }
            };
            // Görev kuyruğu cache Executor ile aynı: LinkedBlockingDeque'in offer() metodu yerine offerFirst()
            final ThreadPoolExecutor executorService = new ThreadPoolExecutor(4, 4, 10, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>() {
                // The same offerFirst override as the cache pool, so the newest download waiting
                // starts first.
                @Override
                public boolean offer(@NonNull Runnable runnable) {
                    return offerFirst(runnable);
                }
            }, downThreadFactory);
            downloadExecutor = executorService;
            // Core threads may also time out, so after 10 idle seconds the pool can shrink to zero
            // threads.
            executorService.allowCoreThreadTimeOut(true);
        }

        // bağımsız istekler için iş parçacığı havuzu
        independenceExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 3L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
            // Core size 0 with a SynchronousQueue means execute never queues: each task goes to an
            // idle thread or to a new one, and idle threads exit after 3 seconds.
            private final AtomicInteger threadCounter = new AtomicInteger(1);

            @Override
            public Thread newThread(@NonNull Runnable r) {
                Thread thread = new Thread(r, "LoadEngine-Independence" + threadCounter.getAndIncrement());
                if (thread.isDaemon()) {
                    thread.setDaemon(false);
                }
                if (thread.getPriority() != Thread.NORM_PRIORITY) {
                    thread.setPriority(Thread.NORM_PRIORITY);
                }
                thread.setUncaughtExceptionHandler(crashHandler);
                return thread;
            }
        });

        // Both fields are set here from the parameters, which by now hold either the caller's
        // pools or the defaults built above.
        this.cacheExecutor = cacheExecutor;
        this.downloadExecutor = downloadExecutor;

        mLifeManager = new LifeCycleManager();

        // Runs on the main thread for messages posted by sendToMainHandler and setPlaceholder from
        // worker threads.
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Object obj = msg.obj;
                // A message whose obj is not a Response is ignored and nothing is released.
                if(obj instanceof Response){
                    Response response = (Response) obj;
                    switch (msg.what) {
                        case 10:
                            showResult(response.getOnPreDrawListener(), response.getTarget(), response.getRetBody(), response.getRequestTag());
                            break;
                        // On failure a body that is not a Drawable is passed on as null, so the
                        // target still gets loadError or a null image.
                        case 11:
                            if(null != response.getRetBody() && response.getRetBody() instanceof Drawable){
                                showError(response.getOnPreDrawListener(), response.getTarget(), (Drawable) response.getRetBody(), response.getRequestTag());
                            }else {
                                showError(response.getOnPreDrawListener(), response.getTarget(), null, response.getRequestTag());
                                Logger.w("LoadEngine", "res.getRetBody is null or not Drawable in MSG_FAILED");
                            }
                            break;
                        // Same rule for placeholders: a body that is not a Drawable becomes a null
                        // placeholder and a warning is logged.
                        case 12:
                            if(null != response.getRetBody() && response.getRetBody() instanceof Drawable){
                                showPlaceholder(response.getOnPreDrawListener(), response.getTarget(), (Drawable) response.getRetBody(), response.getRequestTag());
                            }else {
                                showPlaceholder(response.getOnPreDrawListener(), response.getTarget(), null, response.getRequestTag());
                                Logger.w("LoadEngine", "res.getRetBody is null or not Drawable in MSG_PLACEHOLDER");
                            }
                            break;
                    }
                    // The Response is released after display, so the sender must not use it after
                    // posting.
                    response.unInit();
                }
            }
        };
    }

    /**
     * Double-checked locking: the first check skips the lock once the instance exists, and the
     * second stops two threads that both passed the first check from building two engines.
     */
    public static LoadEngine getInstance() {
        if (instance == null) {
            synchronized (LoadEngine.class) {
                if (instance == null) {
                    instance = new LoadEngine(null, null);
                }
            }
        }
        return instance;
    }

    /**
     * The pools passed in only take effect if this call creates the instance; once an instance
     * exists they are ignored and the existing engine is returned.
     */
    public static LoadEngine getInstance(ExecutorService cacheExecutor, ExecutorService downloadExecutor){
        if (instance == null) {
            synchronized (LoadEngine.class) {
                if (instance == null) {
                    instance = new LoadEngine(cacheExecutor, downloadExecutor);
                }
            }
        }
        return instance;
    }

    /**
     * The task runs on the single connection thread, in order with earlier connection tasks.
     */
    public void closeConnection(Runnable runnable){
        if(connectionExecutor != null){
            connectionExecutor.execute(runnable);
        }
    }

    /**
     * Bağımsız iş parçacığı havuzunda Request isteğini kullan
     * Bu iş parçacığı havuzu NewCachedThreadPool ile aynıdır. İstekten sonra iş parçacığı havuzda 3 saniye kalacak ve istek yoksa serbest bırakılacak
     *
     * @param requestManager requestManager
     * @param requestProcessor requestProcessor
     * @param async Eşzamansız bir istek olup olmadığı
     */
    public void runIndependenceRequest(RequestManager requestManager, LoadProcessor requestProcessor, boolean async){
        // If execute throws, for example after unInitAll has shut the pool down, the error is
        // printed and the request is dropped without any callback.
        if(independenceExecutor != null){
            try {
                if(async){
                    independenceExecutor.execute(new AsyncRequestRunnable(this, requestManager, requestProcessor));
                }else {
                    independenceExecutor.execute(new SyncRequestRunnable(this, requestManager, requestProcessor));
                }
            }catch (Exception e){
                e.printStackTrace();
            }catch (OutOfMemoryError ofe){
                ofe.printStackTrace();
            }
        }
    }

    /**
     * İsteği cache iş parçacığı havuzunda çalıştırır
     * @param requestManager RequestManager
     * @param requestProcessor RequestProcessor
     */
    public void runRequest(RequestManager requestManager, LoadProcessor requestProcessor){
        // A null processor or request dispatches nothing, so no result, error or placeholder ever
        // reaches the target.
        if(requestProcessor == null) {
            return;
        }

        Request2 request2 = requestProcessor.getRequest2();
        if(request2 == null)
            return;

        // The independent flag takes priority over the cache pool; the request still runs as a
        // SyncRequestRunnable because async is false.
        boolean isIndependence = request2.isIndependence();
        if(isIndependence){
            runIndependenceRequest(requestManager, requestProcessor, false);
        }else {
            if(cacheExecutor != null){
                try {
                    // Bunun zaman uyumlu bir istek olduğunu bildirin
                    cacheExecutor.execute(new SyncRequestRunnable(this, requestManager, requestProcessor));
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError ofe) {
                    ofe.printStackTrace();
                }
            }
        }
    }

    /**
     * Mirrors runRequest, but uses the download pool and AsyncRequestRunnable, and passes async
     * true when the request is independent.
     */
    public void runDownloadRequest(RequestManager requestManager, LoadProcessor requestProcessor){
        if(requestProcessor == null) {
            return;
        }

        Request2 request2 = requestProcessor.getRequest2();
        if(request2 == null)
            return;

        boolean isIndependence = request2.isIndependence();
        if(isIndependence){
            runIndependenceRequest(requestManager, requestProcessor, true);
        }else {
            if(downloadExecutor != null){
                try {
                    // Bunun zaman uyumlu olmayan bir istek olduğunu bildirin
                    downloadExecutor.execute(new AsyncRequestRunnable(this, requestManager, requestProcessor));
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError ofe) {
                    ofe.printStackTrace();
                }
            }
        }
    }

    /**
     * A null Response is ignored. On a failure, a body that is not a Drawable is shown as a null
     * error placeholder.
     */
    public void sendToMainHandler(boolean succeed, Response res){
        if(res == null) {
            return;
        }

        // Comparing loopers tells whether this is the main thread; there the result is applied
        // directly and released at once, which skips a round trip through the message queue.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            if(succeed) {
                showResult(res.getOnPreDrawListener(), res.getTarget(), res.getRetBody(), res.getRequestTag());
            }else {
                if(null != res.getRetBody() && res.getRetBody() instanceof Drawable){
                    showError(res.getOnPreDrawListener(), res.getTarget(), (Drawable) res.getRetBody(), res.getRequestTag());
                }else {
                    showError(res.getOnPreDrawListener(), res.getTarget(), null, res.getRequestTag());
                }
            }
            res.unInit();
        } else {
            // From any other thread the Response goes to mainHandler as what 10 or 11, and
            // handleMessage releases it after showing it.
            Message msg = mainHandler.obtainMessage(succeed ? 10 : 11);
            msg.obj = res;
            mainHandler.sendMessage(msg);
        }
    }

    /**
     * A null target returns without calling recycler. The pre-draw listener may replace the
     * result, and an ImageView target takes precedence over ITarget. Exceptions from
     * ITarget.loadResult are printed rather than thrown. Unlike showError and showPlaceholder,
     * this method calls recycler on the target, even when getTarget returned null.
     */
    public final void showResult(OnPreDrawListener onPreDrawListener, BaseTarget<?> target, Object result, int requestTag) {
        if(target == null)
            return;

        if(onPreDrawListener != null){
            result = onPreDrawListener.onResultPreDraw(result, requestTag);
        }

        Object targetObj = target.getTarget();
        if(targetObj != null){
            if (targetObj instanceof ImageView) {
                setImageViewDrawable((ImageView) targetObj, result, requestTag);
            }else if(targetObj instanceof ITarget){
                try {
                    ((ITarget)targetObj).loadResult(result, requestTag);
                    // An ITarget gets the GifDrawable first and is then started here, unless it
                    // was already started.
                    if(result instanceof GifDrawable){
                        if(!((GifDrawable) result).isStarted()){
                            ((GifDrawable) result).start();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        target.recycler();
    }

    /**
     * The listener may swap the error drawable, which may be null. An ITarget error is caught and
     * printed, and recycler is not called on this path.
     */
    public final void showError(OnPreDrawListener onPreDrawListener, BaseTarget<?> target, Drawable errorPlaceholder, int requestTag) {
        if(target == null)
            return;

        if(onPreDrawListener != null){
            errorPlaceholder = onPreDrawListener.onErrorDrawablePreDraw(errorPlaceholder, requestTag);
        }
        Object targetObj = target.getTarget();
        if(targetObj != null){
            if (targetObj instanceof ImageView) {
                setImageViewDrawable((ImageView) targetObj, errorPlaceholder, requestTag);
            }else if(targetObj instanceof ITarget){
                try {
                    ((ITarget) targetObj).loadError(errorPlaceholder, requestTag);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * On the main thread a body that is not a Drawable shows nothing and the Response is still
     * released. From other threads it is posted as what 12, whose handler passes a null
     * placeholder instead.
     */
    public void setPlaceholder(Response res) {
        if(res == null) {
            return;
        }
        if (Looper.getMainLooper() == Looper.myLooper()) {
            if(null != res.getRetBody() && res.getRetBody() instanceof Drawable){
                showPlaceholder(res.getOnPreDrawListener(), res.getTarget(), (Drawable) res.getRetBody(), res.getRequestTag());
            }
            res.unInit();
        } else {
            Message msg = mainHandler.obtainMessage(12);
            msg.obj = res;
            mainHandler.sendMessage(msg);
        }
    }

    /**
     * Follows the same steps as showError, but calls the listener's placeholder hook and
     * ITarget.loadPlaceholder; the target is not recycled.
     */
    public final void showPlaceholder(OnPreDrawListener onPreDrawListener, BaseTarget<?> target, Drawable placeholder, int requestTag) {
        if(target == null)
            return;

        if(onPreDrawListener != null){
            placeholder = onPreDrawListener.onPlaceHolderPreDraw(placeholder, requestTag);
        }
        Object targetObj = target.getTarget();
        if(targetObj != null){
            if (targetObj instanceof ImageView) {
                setImageViewDrawable((ImageView) targetObj, placeholder, requestTag);
            }else if(targetObj instanceof ITarget){
                try {
                    ((ITarget) targetObj).loadPlaceholder(placeholder, requestTag);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A view can be reused for a newer request. If it carries tag 7 and this response is for
     * request 5, nothing is set.
     */
    public void setImageViewDrawable(@NonNull ImageView imageView, Object drawable, int requestTag){
        // Görüntü yalnızca ImageView'ın etiketi bu isteğe aitse (veya etiket yoksa) ayarlanır
        boolean isCurrentRequestTag = true;
        Object objTag = imageView.getTag(R.id.image_loader_request_tag);
        // A tag that is missing or not an Integer counts as a match, so the image is set.
        if(objTag instanceof Integer){
            isCurrentRequestTag = (int) objTag == requestTag;
        }
        if(isCurrentRequestTag){
            // A null value or any other type matches neither branch, so the view keeps its current
            // image.
            if (drawable instanceof Bitmap) {
                imageView.setImageBitmap((Bitmap) drawable);
            } else if (drawable instanceof Drawable) {
                imageView.setImageDrawable((Drawable) drawable);
                // A GifDrawable is started after being attached to the view, unless it is already
                // running.
                if (drawable instanceof GifDrawable) {
                    if (!((GifDrawable) drawable).isStarted()) {
                        ((GifDrawable) drawable).start();
                    }
                }
            }
        }
    }

    /**
     * Each with overload asks the LifeCycleManager for the RequestManager tied to the given
     * component, passing this engine along.
     */
    public RequestManager with(Activity activity) {
        return mLifeManager.getComponentRequestManager(this, activity);
    }

    public RequestManager with(Fragment fragment) {
        return mLifeManager.getComponentRequestManager(this, fragment);
    }

    public RequestManager with(androidx.fragment.app.Fragment fragment) {
        return mLifeManager.getComponentRequestManager(this, fragment);
    }

    public RequestManager with(View view) {
        return mLifeManager.getComponentRequestManager(this, view);
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones. Later submissions to these pools
     * are rejected, and the run methods catch and print that. connectionExecutor is left running.
     */
    public void unInitAll(){
        if(cacheExecutor != null){
            cacheExecutor.shutdownNow();
        }
        if(downloadExecutor != null){
            downloadExecutor.shutdownNow();
        }
        if(independenceExecutor != null){
            independenceExecutor.shutdownNow();
        }
    }
}
