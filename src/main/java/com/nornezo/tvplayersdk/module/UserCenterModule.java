/*
 * Wraps a bound remote authentication service in a process-wide singleton, and offers device
 * registration, device login, price and order queries, and a key/value store of user attributes.
 * init binds the service. onServiceConnected stores the binder proxy and initialises it, and a
 * disconnect clears the proxy and binds again. Methods that need the proxy throw
 * IllegalStateException when no bind is pending; registration and device login instead retry every
 * 500 ms while a bind is in flight. Results come back on binder callbacks and are reposted to
 * listeners through mEventHandler, and getValue keeps a local cache that is served while the proxy
 * is absent.
 */
package com.nornezo.tvplayersdk.module;

import app.player.data.LoginStatistics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.nornezo.ipc.AuthIpcService;
import com.nornezo.ipc.AuthListener;
import com.nornezo.module.IModule;
import com.nornezo.module.log.LogManager;
import com.nornezo.tvplayersdk.model.OrderPlan;

import java.util.HashMap;

import org.json.JSONObject;

public class UserCenterModule extends IModule {
    /**
     * Lazily created single instance, guarded by the class lock in getInstance.
     */
    private static UserCenterModule g_instance = null;

    public static UserCenterModule getInstance() {
        // Creation happens under the class lock, so two threads calling at once cannot build two
        // modules, each with its own binding and cache.
        synchronized(UserCenterModule.class) {
            if(g_instance == null)
                g_instance = new UserCenterModule();
        }
        return g_instance;
    }


    /**
     * Cache of attribute values last read by getValue or written by saveValue; it is the only
     * source of values while mIpcService is null.
     */
    private HashMap<String, String> mKeyMap = new HashMap<>();
    /**
     * Binder proxy. It is null before the first connect and after a disconnect, and every remote
     * method checks it before calling.
     */
    private AuthIpcService mIpcService;
    /**
     * True from bindService until a connect or disconnect callback arrives. It separates
     * "connecting, try again later" from "never initialised", which throws.
     */
    private boolean mbServiceInConnect = false;

    /**
     * One shared connection object, because unbindService must receive the same instance that
     * bindService got.
     */
    private ServiceConnection mConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Sets the inited flag again because onServiceDisconnected clears it, so a reconnect
            // after a rebind restores it.
            setInited(true);
            mbServiceInConnect = false;
            mIpcService = AuthIpcService.Stub.asInterface(service);
            try {
                // A RemoteException here is only logged; the proxy stays assigned, so later calls
                // still go to a service that may not be initialised.
                mIpcService.init("YOUR_SITE_ID", "YOUR_MANUFACTURER_ID", "http://itf.upm.example/um",
                        "http://itf.upm.example/p", "http://itf.upm.example/pay", "1.2.0");
            } catch (RemoteException e) {
                e.printStackTrace();
                LogManager.error(tag, "connect auth server failed: " + e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogManager.info(tag, "disconnect authservice");
            // State is cleared before rebinding, and bindAuthService sets mbServiceInConnect back
            // to true, so pending 500 ms retries keep waiting instead of throwing.
            mbServiceInConnect = false;
            mIpcService = null;
            setInited(false);
            bindAuthService();
        }
    };

    private void bindAuthService()
    {
        Intent service = new Intent("wasu.intent.action.auth.ipc");
        // Android 5 and later bind only explicit intents: bind to the service that the action names.
        ResolveInfo info = getContext().getPackageManager().resolveService(service, 0);
        // When nothing resolves the action, the intent goes to bindService without a component.
        if (info != null)
            service.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        // Binds through the application context, so the binding is not tied to the lifetime of
        // whatever Context was passed to init.
        getContext().getApplicationContext().bindService(service, mConnection, Context.BIND_AUTO_CREATE);
        mbServiceInConnect = true;
    }

    public void init(Context context)
	{
		// A second init is ignored, so the service is bound at most once per init/unInit cycle.
		if(isInited())
			return;
		// The context must be set before binding, because bindAuthService reads it through
		// getContext().
		setContext(context);
        bindAuthService();
        // The module is marked inited before the service has connected, so callers may still find
        // mIpcService null; the methods below cover that case through mbServiceInConnect.
        setInited(true);
	}

	@Override
	public void unInit() {
        super.unInit();
        // Unbinds with the same connection object; Android does not call onServiceDisconnected for
        // an explicit unbind, so no rebind follows.
        getContext().getApplicationContext().unbindService(mConnection);
	}
	
	public boolean isAuthed()
	{
        // Asks the service whether the device is logged in. A missing proxy or a RemoteException
        // both end in false.
        if( mIpcService != null )
        {
            try {
                return mIpcService.isDeviceLogin();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
		if(mbServiceInConnect)
			LogManager.error(tag, "auth server in connecting");
		return false;
	}
	/**
	 * 判断当前用户是否登录
	 * @return	true-已登录
	 */
	public boolean isUserLogged()
	{
		// A non-empty "userKey" means a user is logged in; because this goes through getValue, the
		// cached key answers while disconnected.
		return !TextUtils.isEmpty(getValue("userKey"));
	}
	
	/**
	 * 注册终端
	 * @param listener		异步回调
	 * @throws IllegalStateException	未初始化
     * @throws RemoteException 通信异常
	 */
	public void registerDivice(final onOperationListener listener) throws IllegalStateException, RemoteException
	{
        // Three cases: connected calls the service now; connecting re-runs this method in 500 ms,
        // repeating until the proxy appears; neither throws. An exception inside a retry reaches
        // the listener as USER_ERROR_REMOTE with a null message.
        if( mIpcService == null )
		{
			if( mbServiceInConnect )
			{
				mEventHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
                            registerDivice(listener);
                        } catch (Exception e) {
							e.printStackTrace();
							postAsyncCallback(listener, USER_ERROR_REMOTE, null);
                        }
					}
				}, 500);
			}
			else
                throw new IllegalStateException("please init module first!");
		}
		else
		{
            // Statistics are recorded before the remote call; activateFailed is recorded only when
            // the service returns a non-zero result.
            LoginStatistics.getInstance().deviceStart();
            LoginStatistics.getInstance().activate(getContext());
            mIpcService.deviceRegister(new AuthListener.Stub() {
                @Override
                public void result(int nResult, String message, int place, int nRetry) {
                    // Success goes straight on to device login with the same listener, so the
                    // caller gets one callback, from the login step. A failure reports
                    // USER_ERROR_UNKNOWN with the service message and never tries login.
                    if( nResult == 0 )
                    {
                        try {
                            authDevice(listener);
                        } catch (Exception e) {
							e.printStackTrace();
							postAsyncCallback(listener, USER_ERROR_REMOTE, message);
                        }
                    }
                    else
                    {
                        postAsyncCallback(listener, USER_ERROR_UNKNOWN, message);
                        LoginStatistics.getInstance().activateFailed(getContext());
                        LogManager.warning(tag, "registerDivice failed: ret="+nResult + ";msg="+message);
                    }
                }
            });
		}
	}
	/**
	 * 验证终端合法性，用于用户鉴权
	 * @param listener	异步回调
	 * @throws IllegalStateException	未初始化
     * @throws RemoteException 通信异常
	 */
	public void authDevice(final onOperationListener listener) throws IllegalStateException, RemoteException
	{
        // Uses the same wait-or-throw pattern as registerDivice, retrying every 500 ms while the
        // bind is in progress.
        if( mIpcService == null )
        {
            if( mbServiceInConnect )
            {
                mEventHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            authDevice(listener);
                        } catch (Exception e) {
							e.printStackTrace();
							postAsyncCallback(listener, USER_ERROR_REMOTE, null);
                        }
                    }
                }, 500);
            }
            else
                throw new IllegalStateException("please init module first!");
        }
        else
        {
            // The statistics load is recorded before login; completeLogin or loadFail closes it
            // according to the result.
            LoginStatistics.getInstance().load(getContext());
            mIpcService.deviceLogin(new AuthListener.Stub() {
                @Override
                public void result(int nResult, String message, int place, int nRetry) {
                    if( nResult == 0 )
                    {
                        // Only result 0 counts as success; place and nRetry are ignored.
                        postAsyncCallback(listener, USER_ERROR_NONE, null);
                        LoginStatistics.getInstance().completeLogin();
                    }
                    else
                    {
                        postAsyncCallback(listener, USER_ERROR_UNKNOWN, message);
                        LoginStatistics.getInstance().loadFail(getContext());
                        LogManager.warning(tag, "authDevice failed: ret="+nResult + ";msg="+message);
                    }
                }
            });
        }
	}

	/**
	 * 查询收费节目的点播费用
	 * @param nodeId		点播节目ID
	 * @param bitrate		码率
	 * @param listener		异步回调
	 */
	public void queryPrice(final String resourceId, final String nodeId, final int bitrate, final onQueryPriceListener listener) throws IllegalStateException, RemoteException
	{
        // Unlike registration and login, there is no retry while connecting; a missing proxy
        // throws at once.
        if( mIpcService == null )
            throw new IllegalStateException("please init module first!");
		if(!isAuthed())
		{
			// If the device is not logged in, it logs in first and then re-enters queryPrice. The
			// second pass takes the else branch once isAuthed reports true.
			authDevice(new onOperationListener() {
				@Override
				public void onOperationResult(int error, String message) {
					if(error == 0)
					{
						try
						{
							queryPrice(resourceId, nodeId, bitrate,listener);
						} catch (Exception e) {
                            e.printStackTrace();
                            postAsyncCallback(listener,USER_ERROR_REMOTE, null, resourceId, -1);
                        }
					}
					else
                    {
                        // A failed login is reported with the login's error code and message, and
                        // mode -1.
                        postAsyncCallback(listener,error,message, resourceId, -1);
                        LogManager.warning(tag, "queryPrice failed: ret="+error + ";msg="+message);
                    }
				}
			});
		}
		else
		{
            // On result 0, the service's price string and nLimitDay reach the listener as price
            // and mode. Any other result gives USER_ERROR_UNKNOWN, a null price and -1.
            mIpcService.queryPrice(resourceId, nodeId, bitrate, new com.nornezo.ipc.onQueryPriceListener.Stub() {
                @Override
                public void onPriceResult(int nResult, String message, String price, int nLimitDay) {
                    if (nResult == 0) {
                        postAsyncCallback(listener, USER_ERROR_NONE, null, price, nLimitDay);
                    } else {
                        postAsyncCallback(listener, USER_ERROR_UNKNOWN, message, null, -1);
                        LogManager.warning(tag, "queryPrice failed: ret="+nResult + ";msg="+message);
                    }
                }
            });
		}
	}
	
	/**
	 * 查询订单，使用当前用户的userKey
	 * @param listener			异步回调
	 */
	public void queryOrderPlan(final onQueryOrderPlanListener listener) throws IllegalStateException, RemoteException
	{
        if( mIpcService == null )
            throw new IllegalStateException("please init module first!");
        mIpcService.queryOrderPlan(new AuthListener.Stub() {
            @Override
            public void result(int nResult, String message, int place, int nRetry) {
                // The error argument is always USER_ERROR_NONE, so callers must detect failure
                // through a null orderPlan; message carries the raw response either way.
                OrderPlan orderPlan = null;
                if( nResult == 0 )
                {
                    orderPlan = new OrderPlan();
                    try {
                        // If parsing throws, the exception is only printed and the plan is still
                        // delivered, without userId set.
                        orderPlan.createFrom(new JSONObject(message));
                        orderPlan.userId = getValue("userKey");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                postAsyncCallback(listener, USER_ERROR_NONE, message, orderPlan);
            }
        });
	}

	/**
	 * 查询订单支付状态，结果为ORDER_PAY_XXX
	 */
	public void queryProductOrderStatus(String orderKey, final onQueryOrderStatusListener listener) throws IllegalStateException, RemoteException
	{
        if( mIpcService == null )
            throw new IllegalStateException("please init module first!");

        mIpcService.queryProductOrderStatus(orderKey, new AuthListener.Stub() {
            @Override
            public void result(int nResult, String message, int place, int nRetry) {
                // Defaults to ORDER_PAY_NO. For example, nResult 604 with place 212 gives
                // ORDER_PAY_WAITING and a null message, while nResult 5 gives ORDER_PAY_NO and the
                // service message.
                int orderStatus = ORDER_PAY_NO;
                if( nResult == 0 || nResult == 604)
                {
                    // Any place other than 0, 519 or 212 leaves ORDER_PAY_NO even though the query
                    // itself was accepted.
                    if( place == 0 || place == 519)
                        orderStatus = ORDER_PAY_OK;
                    else if( place == 212 )
                        orderStatus = ORDER_PAY_WAITING;
                    postAsyncCallback(listener, USER_ERROR_NONE, null, orderStatus);
                }
                else
                {
                    // Failures also report USER_ERROR_NONE, so the status value is the only result
                    // to read.
                    postAsyncCallback(listener, USER_ERROR_NONE, message, orderStatus);
                }
            }
        });

	}
	/**
	 * 获取用户属性
	 * @param key			属性名
	 * @return				属性值
	 */
	public String getValue(String key)
	{
        // Starts as the empty string, so a key absent from the cache gives "" while disconnected.
        String value = "";
        if( mIpcService == null )
        {
            if( mKeyMap.containsKey(key))
                value = mKeyMap.get(key);
            return value;
        }
        // When connected, each read goes to the service and refreshes the cache. A RemoteException
        // returns "" and leaves the cache as it was.
        try {
            value = mIpcService.getValue(key);
            mKeyMap.put(key, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return value;
	}
	/**
	 * 设置用户属性
	 * @param key			属性key
	 * @param value			属性value
	 */
	public void saveValue(String key, String value)
	{
        // Does nothing while disconnected, not even a cache update, so the value is lost.
        if( mIpcService == null )
            return;
        try {
            // The cache is written before the remote call, so a failing remote write still leaves
            // the new value visible to getValue.
            mKeyMap.put(key, value);
            mIpcService.saveValue(key, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}

    /**
     * Codes passed as the error argument to listeners; queryPrice relies on USER_ERROR_NONE being
     * 0.
     */
    public final static int USER_ERROR_NONE			  = 0;			// 无错误
    public final static int USER_ERROR_UNKNOWN 		 = -1;  		// 未知异常
    public final static int USER_ERROR_REMOTE 		  = -2;  		// 远程调用异常

    /**
     * Values delivered as orderStatus by queryProductOrderStatus.
     */
    public final static int ORDER_PAY_OK			  = 0;			// 已支付
    public final static int ORDER_PAY_WAITING		  = 1;			// 支付处理中
    public final static int ORDER_PAY_NO			  = 2;			// 未支付

	private static final String tag = UserCenterModule.class.getSimpleName();

    public interface onOperationListener{
        void onOperationResult(int error, String message);
    }

    public  interface onQueryPriceListener{
        void onPriceResult(int error, String message, String price, int mode);
    }
    public interface onQueryOrderPlanListener{
        void onQueryOrderPlan(int error, String message, OrderPlan orderSuit);
    }
    public interface onQueryOrderStatusListener{
        void onQueryOrderStatus(int error, String message, int orderStatus);
    }

    /**
     * Created during construction with the no-argument Handler constructor, so it is tied to the
     * Looper of the thread that first calls getInstance, and that thread must have one. Both
     * callbacks and the 500 ms retries run there.
     */
    private Handler mEventHandler = new Handler();

    /**
     * Each overload posts instead of calling directly, so listeners never run on a binder thread
     * or inside the requesting method. The listener must not be null, because run dereferences it.
     */
    private void postAsyncCallback(final onOperationListener listener, final int code, final String message)
    {
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onOperationResult(code, message);
            }
        });
    }

    private void postAsyncCallback(final onQueryPriceListener listener, final int code, final String message, final String price, final int mode)
    {
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPriceResult(code, message, price, mode);
            }
        });
    }

    private void postAsyncCallback(final onQueryOrderStatusListener listener, final int code, final String message, final int status)
    {
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryOrderStatus(code, message, status);
            }
        });
    }

    private void postAsyncCallback(final onQueryOrderPlanListener listener, final int code, final String message, final OrderPlan orderPlan)
    {
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryOrderPlan(code, message, orderPlan);
            }
        });
    }
}
