/*
 * Binds to a separately packaged authentication service over AIDL and relays its asynchronous
 * results to subclass callbacks. init registers a broadcast receiver, creates a Handler and
 * Messenger on the calling thread, and binds the service. onServiceConnected hands that Messenger
 * to the service, obtains a RealAuthManager and marks the agent INITED. After that, authenticate,
 * setUserInfo, setAccountAttr and getAuthenticateInfo delegate to the manager, and results come
 * back as Messages from the service, the token-change broadcast or local binding failures, which
 * the Handler turns into onInit, onAuthenticate or OperationListener calls. Two shared fields gate
 * everything: mStatus tracks the connection lifecycle, and mOperation allows one asynchronous
 * operation at a time; after a disconnect the agent rebinds and replays an authenticate request
 * cached meanwhile.
 */
package cn.obvolor.authentication.agent;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import cn.obvolor.authentication.server.AuthManager;
import cn.obvolor.authentication.server.AuthenticateInfo;
import cn.obvolor.authentication.server.RealAuthManager;
import cn.obvolor.log.CustomLog;
import cn.obvolor.log.LogcatFileManager;

import java.util.List;

/**
 * Subclasses implement onInit and onAuthenticate. Service-connection and broadcast callbacks run
 * on the main thread, while the subclass callbacks run on the thread that called init.
 */
public abstract class AuthenticationAgent {

    /**
     * Only written to the log when init starts a new initialization.
     */
    private final String authenticationAgentVersionCode = "1.0.0.32";

    // 通过广播，自动更新token
    private final String AUTH_INFO_CHANGED = "cn.obvolor.authentication.authinfochange";
    // 只接收持有此签名级权限的应用发出的广播
    private final String AUTH_PERMISSION = "cn.obvolor.authentication.permission.AUTH";
    /**
     * Maps the result extra of a token-change broadcast to a handler message. A result of 0 always
     * yields AUTH_SUC. A result of -1 yields AUTH_SUC and any other value yields AUTH_FAILED, but
     * those two are forwarded only while an authenticate call is pending. The broadcast's extras
     * are passed along as message data so the handler can read the authinfo parcelable from them.
     */
    private BroadcastReceiver mAuthInfoChangedBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AUTH_INFO_CHANGED)) {
                CustomLog.d(TAG, "收到鉴权token更新广播" + " from threadid = "
                        + Thread.currentThread().getId());
                Bundle bundle = intent.getExtras();
                // A missing result defaults to -2, which takes the failure branch.
                int result = bundle.getInt("result", -2);

                // A freshly obtained Message has what 0, equal to AUTH_SUC. That default is never
                // sent as is, because the send below only happens when result is 0 or an
                // authenticate call is pending, the cases where what was set explicitly.
                Message msg = Message.obtain();
                if (result == 0) { // 自动更新成功
                    CustomLog.d(TAG, "收到鉴权token更新广播:更新token");
                    msg.what = MsgWhat.AUTH_SUC;
                } else if (result == -1) { // token有效
                    CustomLog.d(TAG, "收到鉴权token更新广播:token有效");
                    if (mOperation == OperationCode.AUTH) {
                        msg.what = MsgWhat.AUTH_SUC;
                    }
                } else { // 自动更新失败
                    CustomLog.d(TAG, "收到鉴权token更新广播：获取token失败");
                    if (mOperation == OperationCode.AUTH) {
                        msg.what = MsgWhat.AUTH_FAILED;
                    }
                }
                // Example: result -1 while mOperation is SET_ARRT sends nothing. Result 0 is
                // delivered even with no authenticate pending, and the handler then clears
                // whatever mOperation held.
                if (result == 0 || mOperation == OperationCode.AUTH) {
                    msg.setData(bundle);
                    mClientHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Receives AsyncReturnCode.SUCCESS (0) once the first connection to the service succeeds and
     * the agent is INITED. Receives FAILED (-1) when binding fails, when the service returns no
     * binder, or when it disconnects during init. Never called after release.
     */
    public abstract void onInit(int status);

    /**
     * Called for every AUTH_SUC or AUTH_FAILED message while INITED. status is the one carried by
     * info, or -1 with a substitute info whose message marks another error when the message holds
     * no authinfo.
     */
    public abstract void onAuthenticate(int status, AuthenticateInfo info);

    private final String TAG = "AuthenticationAgent";

    private Context mContext;

    /**
     * Connection lifecycle: NULL until the first onServiceConnected sets INITED, and RELEASE after
     * release(). INITED survives a disconnect, so public calls pass the status check while
     * mRealAuthManager is null during a rebind.
     */
    private class StatusCode {

        public final static int NULL = 0;
        public final static int INITED = 1;
        public final static int RELEASE = 2;
    }

    /**
     * Kinds of pending asynchronous operation; the public entry points refuse to start a new one
     * while mOperation is not NULL.
     */
    private class OperationCode {
        public final static int NULL = 0;
        public final static int INIT = 1;
        public final static int AUTH = 2;
        public final static int SET_ARRT = 3;
    }

    /**
     * Values the public methods return directly; otherwise they pass through the int returned by
     * RealAuthManager, which cancelSetAccountAttr compares against SUCCESS.
     */
    private class SyncReturnCode {

        // 成功
        public final static int SUCCESS = 0;
        // 状态不合法
        public final static int STATUS_FAILED = -1;
        // 操作不合法
        public final static int OPETATION_FAILED = -2;
        // 其他错误
        public final static int OTHER_FAILED = -3;
        // 参数错误
        public final static int PARAMETER_FAILED = -4;
    }

    /**
     * Status values handed to the callbacks for results the agent produces itself rather than
     * receiving from the service.
     */
    private class AsyncReturnCode {

        // 成功
        public final static int SUCCESS = 0;
        // 状态不合法，失败
        public final static int FAILED = -1;
    }

    /**
     * Written by init, release and onServiceConnected; read by every public call and callback to
     * decide whether it may proceed.
     */
    private int mStatus = StatusCode.NULL; // 状态
    /**
     * Set to INIT by init, AUTH by authenticate and SET_ARRT by setAccountAttr. Cleared by each
     * result message, by a successful cancel and by release.
     */
    private int mOperation = OperationCode.NULL; // 异步操作

    // 服务器回调消息
    private class MsgWhat {

        /**
         * Codes understood by the handler; the service, the token broadcast and the local binding
         * code all post these values.
         */
        public final static int AUTH_SUC = 0;
        public final static int AUTH_FAILED = 1;
        public final static int INIT_SUC = 2;
        public final static int INIT_FALIED = 3;
        public final static int SET_ACCOUNT_ARRT_SUC = 4;
        public final static int SET_ACCOUNT_ARRT_FAILED = 5;
    }

    /**
     * Put into the Bundle given to getInstance so the service can send result messages to
     * mClientHandler.
     */
    private Messenger mClientMessenger;

    /**
     * Created by initHandler on the init thread. Every result, local or remote, passes through it,
     * so callbacks arrive on that thread.
     */
    private Handler mClientHandler;

    /**
     * Must run before the other operations, since they use mContext and mClientHandler. Returns
     * SUCCESS once binding has been requested, not once connected; the real outcome arrives in
     * onInit. Returns OPETATION_FAILED while another operation is pending and STATUS_FAILED when
     * already INITED; after release it may run again. The log directory falls back to a fixed name
     * when getLogDir is empty.
     */
    public int init(Context context) {
        // 初始化日志文件
        String auLogDir = TextUtils.isEmpty(getLogDir()) ? "cn.obvolor.hvs" : getLogDir();
        LogcatFileManager.getInstance().setLogDir(auLogDir + "/auth");
        LogcatFileManager.getInstance().start("cn.obvolor.jmeetingsdkagent");

        // The chosen directory is saved in the log preferences under auLogDir before the state
        // checks, so even a rejected init overwrites it.
        SharedPreferences logPrefs = context.getSharedPreferences("log",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor logEditor = logPrefs.edit();
        logEditor.putString("auLogDir", auLogDir);
        logEditor.commit();

        CustomLog.d(TAG, "bindService from threadid = "
                + Thread.currentThread().getId());
        // 初始化操作
        mContext = context;

        // Only logs the package name and version here; the returned string is discarded.
        getAppInfo(mContext);
        if (mOperation != OperationCode.NULL) {
            CustomLog.d(TAG, "初始化时，状态不合法 mOperation = " + mOperation);
            return SyncReturnCode.OPETATION_FAILED;
        }
        if (mStatus == StatusCode.INITED) {
            CustomLog.d(TAG, "初始化时，状态不合法 mStatus = " + mStatus);
            return SyncReturnCode.STATUS_FAILED;
        }

        CustomLog.d(TAG, "初始化时，状态合法，开始初始化 from threadid = "
                + Thread.currentThread().getId() + " mOperation = "
                + mOperation + "; mStatus = " + mStatus);
        CustomLog.d(TAG, "统一认证Agent版本号==" + authenticationAgentVersionCode);
        // INIT is set before initHandler because a failed bindService inside it posts INIT_FALIED
        // only while mOperation is INIT.
        mOperation = OperationCode.INIT;
        // Registered before binding and unregistered only by release.
        registerBroadcastReceiver(mContext);// 注册广播
        initHandler();
        return SyncReturnCode.SUCCESS;
    }

    /**
     * Builds the Handler on the calling thread, wraps it in mClientMessenger and binds the
     * service. On a thread without a Looper it prepares one and finally enters Looper.loop(). That
     * call does not return until this looper quits, so init blocks there and the thread becomes
     * the callback thread. On a thread that already has a Looper, such as the main thread, it
     * returns right after binding.
     */
    private void initHandler() {
        CustomLog.d(TAG, "initHandler from threadid = "
                + Thread.currentThread().getId());
        boolean hasLooper = (Looper.myLooper() != null);
        if (!hasLooper) {
            CustomLog.d(TAG, "初始化子线程handler" + " from threadid = "
                    + Thread.currentThread().getId());
            Looper.prepare();
            CustomLog.d(TAG, "初始化子线程handler" + "end from threadid = "
                    + Thread.currentThread().getId());

        } else {
            CustomLog.d(TAG, "初始化主线程handler" + " from threadid = "
                    + Thread.currentThread().getId());
        }
        // The no-argument Handler attaches to the current thread's Looper, which the branch above
        // guarantees exists.
        mClientHandler = new Handler() { // 收到Server消息的回调
            @Override
            public void handleMessage(Message msgFromServer) {
                CustomLog.d(TAG, "收到服务器的消息" + " from threadid = "
                        + Thread.currentThread().getId());
                switch (msgFromServer.what) {
                    // 鉴权返回
                    case MsgWhat.AUTH_SUC: {
                        CustomLog.d(TAG, "收到服务器的消息 AUTH_SUC mOperation:" + mOperation
                                + ",mStatus:" + mStatus);
                        // The pending operation is cleared even when the result is dropped because
                        // the agent is not INITED.
                        mOperation = OperationCode.NULL;
                        if (mStatus == StatusCode.INITED) {
                            Bundle bundle = msgFromServer.getData();
                            // The class loader must be set before getParcelable so the Bundle can
                            // unmarshal AuthenticateInfo sent from another process.
                            bundle.setClassLoader(AuthenticateInfo.class
                                    .getClassLoader());
                            AuthenticateInfo info = bundle
                                    .getParcelable("authinfo");
                            // A message without authinfo, such as one built from a broadcast
                            // lacking that extra, is reported as a failure with status -1.
                            if (info == null) {
                                info = new AuthenticateInfo();
                                info.setStatus(AsyncReturnCode.FAILED);
                                info.setMessage("其他异常");
                                onAuthenticate(AsyncReturnCode.FAILED, info);
                                break;
                            }

                            CustomLog.d(TAG, "得到服务器认证信息 token = "
                                    + mask(info.getAccessToken()));
                            onAuthenticate(info.getStatus(), info);
                        }
                        break;
                    }
                    case MsgWhat.AUTH_FAILED: {
                        CustomLog.d(TAG,
                                "收到服务器的消息 AUTH_FAILED mOperation:" + mOperation
                                        + ",mStatus:" + mStatus);
                        mOperation = OperationCode.NULL;
                        if (mStatus == StatusCode.INITED) {
                            Bundle b = msgFromServer.getData();
                            b.setClassLoader(AuthenticateInfo.class
                                    .getClassLoader());
                            AuthenticateInfo info = b
                                    .getParcelable("authinfo");
                            // Failures sent by the service carry their own status. The AUTH_FAILED
                            // posted from onServiceDisconnected has no data and falls through to
                            // the synthesized -1 info.
                            if (info != null) {
                                onAuthenticate(info.getStatus(), info);
                                break;
                            }
                            info = new AuthenticateInfo();
                            info.setStatus(AsyncReturnCode.FAILED);
                            info.setMessage("其他异常");
                            onAuthenticate(AsyncReturnCode.FAILED, info);
                        }
                        break;
                    }
                    // 初始化返回
                    case MsgWhat.INIT_SUC: {
                        CustomLog.d(TAG, "收到服务器的消息 INIT_SUC mOperation:"
                                + mOperation + ",mStatus:" + mStatus);
                        mOperation = OperationCode.NULL;
                        // INIT_SUC is posted only after onServiceConnected has set INITED, so this
                        // check fails only if release ran in between.
                        if (mStatus == StatusCode.INITED) {
                            onInit(AsyncReturnCode.SUCCESS);
                        }
                        break;
                    }
                    case MsgWhat.INIT_FALIED: {
                        CustomLog.d(TAG, "收到服务器的消息 INIT_FALIED mOperation:"
                                + mOperation + ",mStatus:" + mStatus);
                        mOperation = OperationCode.NULL;
                        // Unlike INIT_SUC, failure is reported in any state but RELEASE, because a
                        // failed first bind leaves mStatus at NULL.
                        if (mStatus != StatusCode.RELEASE) {
                            onInit(AsyncReturnCode.FAILED);
                        }
                        break;
                    }
                    // 设置用户信息返回
                    case MsgWhat.SET_ACCOUNT_ARRT_SUC: {
                        CustomLog.d(TAG,
                                "收到服务器的消息 SET_ACCOUNT_ARRT_SUC mOperation:"
                                        + mOperation + ",mStatus:" + mStatus);
                        mOperation = OperationCode.NULL;
                        // Results go only to the listener stored by setAccountAttr; without one,
                        // or when not INITED, the message only clears mOperation.
                        if (mOperationListener != null
                                && mStatus == StatusCode.INITED) {
                            Bundle b = msgFromServer.getData();
                            if (b == null) {
                                mOperationListener
                                        .operationCallBack(
                                                AsyncReturnCode.FAILED,
                                                "其他异常");
                                break;
                            }
                            // The service supplies status and message as entries of the data
                            // Bundle.
                            mOperationListener.operationCallBack(
                                    b.getInt("status"), b.getString("message"));
                        }
                        break;
                    }
                    case MsgWhat.SET_ACCOUNT_ARRT_FAILED: {
                        CustomLog.d(TAG,
                                "收到服务器的消息 SET_ACCOUNT_ARRT_FAILED mOperation:"
                                        + mOperation + ",mStatus:" + mStatus);
                        mOperation = OperationCode.NULL;
                        if (mOperationListener != null
                                && mStatus == StatusCode.INITED) {
                            Bundle b = msgFromServer.getData();
                            if (b == null) {
                                mOperationListener
                                        .operationCallBack(
                                                AsyncReturnCode.FAILED,
                                                "其他异常");
                                break;
                            }
                            mOperationListener.operationCallBack(
                                    b.getInt("status"), b.getString("message"));
                        }
                        break;
                    }
                }
                super.handleMessage(msgFromServer);
            }
        };
        // Must exist before bindService, since onServiceConnected puts it into the Bundle for the
        // service.
        mClientMessenger = new Messenger(mClientHandler);
        bindService(mContext); // 绑定服务
        if (!hasLooper) {
            CustomLog.d(TAG, "initHandler end from threadid = "
                    + Thread.currentThread().getId());
            // Dispatches messages on this thread; initHandler and therefore init return only after
            // this loop ends.
            Looper.loop();
        } else {
            CustomLog.d(TAG, "initHandler end from threadid = "
                    + Thread.currentThread().getId());
        }
    }

    // 设置用户信息
    public int setUserInfo(String userCenterUrl, String imei,
            String appKey, String account, String password, String productId,
            String appType, String deviceType) {

        CustomLog.d(TAG, "setUserInfo，userCenterUrl " + userCenterUrl
                + " appKey " + appKey + " imei " + imei + " deviceType "
                + deviceType + " account " + account + " password " + mask(password)
                + " productId " + productId + " appType " + appType);
        // Forwards user details synchronously and returns the service's code. Unlike the other
        // calls, it checks mStatus before mOperation and never sets mOperation itself.
        // OTHER_FAILED comes back when no manager is connected, including during a rebind, or when
        // the service call throws.
        int returnCode = SyncReturnCode.OTHER_FAILED;

        try {
            if (mStatus != StatusCode.INITED) {
                CustomLog.d(TAG, "setUserInfo，状态不合法 mStatus:" + mStatus);
                return SyncReturnCode.STATUS_FAILED;
            }

            if (mOperation != OperationCode.NULL) {
                CustomLog.d(TAG, "setUserInfo，状态不合法 mOperation:" + mOperation);
                return SyncReturnCode.OPETATION_FAILED;
            }
            if (mRealAuthManager == null) {
                CustomLog.d(TAG, "setUserInfo，mRealAuthManager == null ");
                return SyncReturnCode.OTHER_FAILED;
            }

            // mSlaveUserCenterUrl is only logged here; it is not passed to the service.
            CustomLog.d(TAG, "从用户中心地址:" + mSlaveUserCenterUrl);
            returnCode = mRealAuthManager.setUserInfo(userCenterUrl, imei,
                    appKey, account, password, productId, appType, deviceType);
        } catch (Exception e) {
            CustomLog.d(TAG, "setUserInfo，Exception  " + e);
            returnCode = SyncReturnCode.OTHER_FAILED;
        }

        return returnCode;
    }

    // 设置用户信息
    public int setUserInfo(String imei, String appKey, String account,
            String password, String productId, String appType,
            String deviceType) {

        CustomLog.d(TAG, "setUserInfo， appKey " + appKey + " imei " + imei
                + " deviceType " + deviceType + " account " + account
                + " password " + mask(password) + " productId " + productId
                + " appType " + appType);
        // Delegates with a null userCenterUrl; all state checks happen in the eight-argument
        // version.
        return setUserInfo(null, imei, appKey, account, password, productId,
                appType, deviceType);
    }

    // 释放
    public void release() {
        // Can be called repeatedly: the receiver and binding are torn down only on the first call.
        // From then on RELEASE makes both ServiceConnection callbacks, INIT_FALIED and the
        // INITED-gated results ignore late events.
        CustomLog.d(TAG, "release");
        try {
            // Clearing mOperation lets init run again after release, since init rejects only a
            // pending operation or INITED.
            mOperation = OperationCode.NULL;
            if (mRealAuthManager != null) {
                mRealAuthManager.release();
                mRealAuthManager = null;
            }
            if (mStatus != StatusCode.RELEASE) {
                unRegisterBroadcastReceiver(mContext);// 取消注册广播
                unBindService(mContext);
            }
            mStatus = StatusCode.RELEASE;
            // Reset so a later init treats its first connection as fresh and posts INIT_SUC
            // instead of replaying the cache.
            mIsConnecting = false;
        } catch (Exception e) {
            CustomLog.d(TAG, "release Exception " + e);
        }
    }

    // 获得鉴权信息
    public AuthenticateInfo getAuthenticateInfo() {
        // Synchronous query that returns null when not INITED, while any operation is pending,
        // while disconnected, or when the service call throws.
        CustomLog.d(TAG, "getAuthenticateInfo");
        AuthenticateInfo info = null;

        try {

            if (mStatus != StatusCode.INITED) {
                CustomLog.d(TAG, "getAuthenticateInfo，状态不合法 mStatus:" + mStatus);
                return null;
            }

            if (mOperation != OperationCode.NULL) {
                CustomLog.d(TAG, "getAuthenticateInfo1，状态不合法 mOperation:"
                        + mOperation);
                return null;
            }

            if (mRealAuthManager == null) {
                return null;
            }

            info = mRealAuthManager.getAuthenticateInfo();
        } catch (Exception e) {
            CustomLog.d(TAG, "getAuthenticateInfo，Exception异常  " + e);
        }
        return info;
    }

    // 设置用户中心地址
    public void setUserCenterUrl(String userCenterUrl) {
        CustomLog.d(TAG, "setUserCenterUrl，userCenterUrl:" + userCenterUrl);
        // Stored only; sent with each later authenticate call and not persisted.
        mUserCenterUrl = userCenterUrl;
    }

    private String mSlaveUserCenterUrl;

    /**
     * Requires init first because it writes through mContext. The value is persisted in the
     * slaveUser preferences under slaveUrl and kept in mSlaveUserCenterUrl, which this class only
     * logs.
     */
    public void setSlaveUserCenterUrl(String slaveUserCenterUrl) {

        CustomLog.d(TAG, "setSlaveUserCenterUrl slaveUserCenterUrl:"
                + slaveUserCenterUrl);
        SharedPreferences slavePrefs = mContext.getSharedPreferences(
                "slaveUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor slaveEditor = slavePrefs.edit();

        slaveEditor.putString("slaveUrl", slaveUserCenterUrl);
        slaveEditor.commit();
        mSlaveUserCenterUrl = slaveUserCenterUrl;
    }

    // 设置账户属性
    public int setAccountAttr(String token, String name, String headUrl,
            OperationListener listener) {
        // Starts an asynchronous attribute update whose outcome reaches listener through a
        // SET_ACCOUNT_ARRT message. name and headUrl may be null, but token and listener may not.
        // The returned int is the service's immediate code.
        CustomLog.d(TAG, "setAccountAttr，token  " + mask(token) + " name " + name
                + " headUrl " + headUrl + " listener " + listener);
        // 参数合法性检查
        if (token == null || listener == null) {
            CustomLog.e(TAG, "setAccountAttr，状态不合法 token = " + mask(token)
                    + "; listener = " + listener);
            return SyncReturnCode.PARAMETER_FAILED;
        }
        if (mOperation != OperationCode.NULL) {
            CustomLog.e(TAG, "setAccountAttr时，状态不合法 mOperation = " + mOperation
                    + "; mStatus = " + mStatus);
            return SyncReturnCode.OPETATION_FAILED;
        }
        if (mStatus != StatusCode.INITED) {
            CustomLog.e(TAG, "setAccountAttr时，状态不合法 mOperation = " + mOperation
                    + "; mStatus = " + mStatus);
            return SyncReturnCode.STATUS_FAILED;
        }
        CustomLog.d(TAG, "setAccountAttr，状态合法，开始setAccountAttr" + " from threadid = "
                + Thread.currentThread().getId());
        int returnCode = SyncReturnCode.OTHER_FAILED;
        // The listener is replaced before the manager check, so a call that returns OTHER_FAILED
        // still overwrites the previous listener.
        mOperationListener = listener;
        try {
            if (mRealAuthManager == null) {
                return SyncReturnCode.OTHER_FAILED;
            }
            // Marked before calling the service and kept even if the call throws or returns an
            // error code, until a result message, a successful cancel or release clears it.
            mOperation = OperationCode.SET_ARRT;
            returnCode = mRealAuthManager.setAccountAttr(token, name, headUrl);
            CustomLog.d(TAG, "setAccountAttr时，server返回值为 " + returnCode);
        } catch (Exception e) {
            CustomLog.d(TAG, "setAccountAttr，Exception异常  " + e);
            returnCode = SyncReturnCode.OTHER_FAILED;
        }

        return returnCode;
    }

    // 取消设置账户
    public int cancelSetAccountAttr() {
        CustomLog.d(TAG, " cancelSetAccountAttr ");
        // Only valid while a setAccountAttr is pending. mOperation is cleared only when the
        // service answers SUCCESS; otherwise the operation stays pending and later result messages
        // still reach the listener.
        if (mOperation != OperationCode.SET_ARRT) {
            CustomLog.e(TAG, "setAccountAttr时，状态不合法 mOperation = " + mOperation
                    + "; mStatus = " + mStatus);
            return SyncReturnCode.OPETATION_FAILED;
        }
        if (mStatus != StatusCode.INITED) {
            CustomLog.e(TAG, "setAccountAttr时，状态不合法 mOperation = " + mOperation
                    + "; mStatus = " + mStatus);
            return SyncReturnCode.STATUS_FAILED;
        }
        int returnCode = SyncReturnCode.OTHER_FAILED;
        try {
            if (mRealAuthManager == null) {
                return SyncReturnCode.OTHER_FAILED;
            }
            returnCode = mRealAuthManager.cancelSetAccountAttr();
            if (returnCode == SyncReturnCode.SUCCESS) {
                mOperation = OperationCode.NULL;
            }
        } catch (Exception e) {
            CustomLog.d(TAG, "setAccountAttr，Exception异常  " + e);
            returnCode = SyncReturnCode.OTHER_FAILED;
        }
        return returnCode;
    }

    // 鉴权
    public int authenticate(String token) {
        // Sends only the token; every other parameter goes to the service as null.
        CustomLog.d(TAG, "authenticate，token===" + mask(token));
        getAppInfo(mContext);
        return authenticate(token, null, null, null, null, null, null, null);
    }

    // 鉴权
    public int authenticate(String token, String appKey, String imei,
            String deviceType) {
        // This overload takes appKey before imei, while the eight-argument one takes imei first,
        // so the two are swapped back when delegating.
        CustomLog.d(TAG, "authenticate，token  " + mask(token) + " appKey " + appKey
                + " imei " + imei + " deviceType ===" + deviceType);
        getAppInfo(mContext);
        return authenticate(token, imei, appKey, null, null, null, null,
                deviceType);
    }

    // 鉴权
    public int authenticate(String token, String imei, String appKey,
            String account, String password, String productId, String appType,
            String deviceType) {
        // Starts asynchronous authentication whose outcome reaches onAuthenticate; the returned
        // int is the service's immediate code. During a rebind, when mRealAuthManager is null and
        // mIsConnecting is true, the parameters are cached instead and OTHER_FAILED is still
        // returned. The cached request is replayed when the service reconnects.
        CustomLog.d(TAG, "authenticate，token  " + mask(token) + " appKey " + appKey
                + " imei " + imei + " deviceType " + deviceType + " account "
                + account + " password " + mask(password) + " productId "
                + productId + " appType=== " + appType);
        getAppInfo(mContext);
        if (mOperation != OperationCode.NULL) {
            CustomLog.e(TAG, "鉴权时，状态不合法 mOperation = " + mOperation
                    + "; mStatus = " + mStatus);
            return SyncReturnCode.OPETATION_FAILED;
        }
        if (mStatus != StatusCode.INITED) {
            CustomLog.e(TAG, "鉴权时，状态不合法 mOperation = " + mOperation
                    + "; mStatus = " + mStatus);
            return SyncReturnCode.STATUS_FAILED;
        }
        CustomLog.d(TAG, "鉴权时，状态合法，开始鉴权" + " from threadid = "
                + Thread.currentThread().getId());
        int returnCode = SyncReturnCode.OTHER_FAILED;

        try {
            if (mRealAuthManager == null) {
                if (!mIsConnecting) {
                    return SyncReturnCode.OTHER_FAILED;
                } else {
                    // 正在重连服务，先缓存参数，连接成功后再鉴权
                    CustomLog.e(TAG, "缓存cacheAuthParams");
                    // mOperation is left NULL on this path so that doCachedAuth's later call into
                    // this method passes the mOperation check.
                    cacheAuthParams(token, imei, appKey, account, password,
                            productId, appType, deviceType);
                }
            } else {
                mOperation = OperationCode.AUTH;// 不能放在前边缓存cacheAuthParams()接口是不能设置mOperation为AUTH的
                // mUserCenterUrl, possibly null, and the getAppInfo string are sent along. The
                // cache is cleared only after a request has actually been handed to the service.
                returnCode = mRealAuthManager.authenticate(token, mUserCenterUrl,
                        imei, appKey, account, password, productId, appType,
                        deviceType,getAppInfo(mContext));
                CustomLog.d(TAG, "authenticate时，server返回值为 " + returnCode);
                clearCachedAuthParams();
            }
        } catch (Exception e) {
            CustomLog.d(TAG, "鉴权时，Exception异常  " + e);
            returnCode = SyncReturnCode.OTHER_FAILED;
        }

        return returnCode;
    }

    /**
     * True between onServiceDisconnected and the next onServiceConnected. While set, authenticate
     * caches requests, and onServiceConnected replays them instead of posting INIT_SUC.
     */
    private boolean mIsConnecting = false;

    /**
     * Runs in onServiceConnected after mRealAuthManager and INITED are set but before
     * mIsConnecting is cleared. Its return code is discarded, so the outcome shows only through
     * onAuthenticate.
     */
    private void doCachedAuth() {
        CustomLog.d(TAG, " doCachedAuth ");
        if (mCacheAuthParams.isCached) {
            authenticate(mCacheAuthParams.token, mCacheAuthParams.imei,
                    mCacheAuthParams.appKey, mCacheAuthParams.account,
                    mCacheAuthParams.password, mCacheAuthParams.productId,
                    mCacheAuthParams.appType, mCacheAuthParams.deviceType);
        }
    }

    /**
     * Holds at most one pending authenticate request; a second call during the same rebind
     * overwrites the first.
     */
    private CacheAuthParams mCacheAuthParams = new CacheAuthParams();

    private class CacheAuthParams {
        public boolean isCached = false;
        public String token = null;
        public String imei = null;
        public String appKey = null;
        public String account = null;
        public String password = null;
        public String productId = null;
        public String appType = null;
        public String deviceType = null;
    }

    /**
     * Marks the cache valid and copies every argument, nulls included, so a replay sends exactly
     * what the caller passed.
     */
    private void cacheAuthParams(String token, String imei, String appKey,
            String account, String password, String productId, String appType,
            String deviceType) {
        CustomLog.d(TAG, " cacheAuthParams ");
        mCacheAuthParams.isCached = true;
        mCacheAuthParams.token = token;
        mCacheAuthParams.imei = imei;
        mCacheAuthParams.appKey = appKey;
        mCacheAuthParams.account = account;
        mCacheAuthParams.password = password;
        mCacheAuthParams.productId = productId;
        mCacheAuthParams.appType = appType;
        mCacheAuthParams.deviceType = deviceType;
    }

    /**
     * Called after each authenticate that reaches the service, so a cached request is replayed at
     * most once.
     */
    private void clearCachedAuthParams() {
        CustomLog.d(TAG, " clearCachedAuthParams ");
        mCacheAuthParams.isCached = false;
        mCacheAuthParams.token = null;
        mCacheAuthParams.imei = null;
        mCacheAuthParams.appKey = null;
        mCacheAuthParams.account = null;
        mCacheAuthParams.password = null;
        mCacheAuthParams.productId = null;
        mCacheAuthParams.appType = null;
        mCacheAuthParams.deviceType = null;
    }

    /**
     * Resolves an implicit service intent to one component and returns a copy of it. A copy
     * without a component is returned when no match qualifies, including an empty result. null is
     * returned only when the query itself returns null.
     */
    static public Intent getExplicitIntent(Context context, Intent implicitIntent) {

        CustomLog.d("AuthenticationAgent",
                " getExplicitIntent " + implicitIntent);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent,
                0);

        if (resolveInfo == null) {
            return null;
        }
        Intent explicitIntent = new Intent(implicitIntent);
        String packageName = null;
        String className = null;

        ResolveInfo serviceInfo;
        String pName = context.getPackageName();

        // A single match gets the component only if its package's signature matches this app's; on
        // a mismatch the copy goes back without a component.
        if (resolveInfo.size() == 1) {
            serviceInfo = resolveInfo.get(0);

            packageName = serviceInfo.serviceInfo.packageName;
            className = serviceInfo.serviceInfo.name;
            // 只绑定与本应用签名相同的服务
            if (pm.checkSignatures(pName, packageName) != PackageManager.SIGNATURE_MATCH) {
                CustomLog.e("AuthenticationAgent", " service签名与应用不同 " + packageName);
                return explicitIntent;
            }

            ComponentName component = new ComponentName(packageName, className);
            explicitIntent.setComponent(component);
            CustomLog.d("AuthenticationAgent", " resolveInfo.size() =1 ,service包名 "
                    + packageName + ",应用包名 " + pName);
        } else {
            // 多个服务时，选用与本应用包名相同的服务
            for (int i = 0; i < resolveInfo.size(); i++) {
                serviceInfo = resolveInfo.get(i);
                String sName = serviceInfo.serviceInfo.packageName;
                CustomLog.d("AuthenticationAgent", " resolveInfo 循环 " + i
                        + ",service包名 " + sName + ",应用包名 " + pName);
                // With several matches, or none, only an entry from this app's own package is
                // taken. Example: with matches from this app's package and one other, this app's
                // entry wins whatever order the query lists them in.
                if (pName == null || sName == null || !sName.equals(pName)) {
                    continue;
                }
                packageName = serviceInfo.serviceInfo.packageName;
                className = serviceInfo.serviceInfo.name;

                ComponentName component = new ComponentName(packageName,
                        className);
                explicitIntent.setComponent(component);
                break;
            }
        }

        return explicitIntent;
    }

    /**
     * Used for the first bind from initHandler and again for rebinding after a disconnect. A false
     * result or an exception becomes INIT_FALIED only while mOperation is INIT, so a failed rebind
     * is not reported to onInit.
     */
    private void bindService(Context context) {
        try {
            Intent intent = new Intent(
                    "android.intent.action.AuthenticationService");
            Intent eintent = new Intent(getExplicitIntent(mContext, intent));

            // BIND_AUTO_CREATE starts the service if needed; the same connection object is later
            // passed to unbindService.
            boolean result = context.bindService(eintent, connUseAIDL,
                    Context.BIND_AUTO_CREATE);
            if (!result && mOperation == OperationCode.INIT) {
                CustomLog.e(TAG, "bindService failed");
                Message msg = Message.obtain();
                msg.what = MsgWhat.INIT_FALIED;
                mClientHandler.sendMessage(msg);
            }

        } catch (Exception e) {
            CustomLog.d(TAG, "bindService end Exception" + e);
            if (mOperation == OperationCode.INIT) {
                Message msg = Message.obtain();
                msg.what = MsgWhat.INIT_FALIED;
                mClientHandler.sendMessage(msg);
            }
        }
        CustomLog.d(TAG, "bindService end from threadid = "
                + Thread.currentThread().getId());
    }

    /**
     * Exceptions, such as unbinding a connection that is not bound, are only logged.
     */
    private void unBindService(Context context) {
        CustomLog.d(TAG, "unBindService from threadid = "
                + Thread.currentThread().getId());
        try {
            context.unbindService(connUseAIDL);
        } catch (Exception e) {
            CustomLog.d(TAG, "unBindService Exception" + e);
        }
    }

    /**
     * Turns binder events into state changes and handler messages; both callbacks ignore
     * everything once released.
     */
    private ServiceConnection connUseAIDL = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CustomLog.d("ServiceConnection", "onServiceConnected() from threadid = "
                    + Thread.currentThread().getId());
            if (mStatus == StatusCode.RELEASE) {
                CustomLog.e(TAG, "ServiceConnection mStatus: " + mStatus);
                return;
            }

            // A null binder is reported as INIT_FALIED on a first connection, but during a rebind
            // only if an init is pending.
            if (service == null) {
                if (!mIsConnecting) {
                    Message msg = Message.obtain();
                    msg.what = MsgWhat.INIT_FALIED;
                    mClientHandler.sendMessage(msg);
                } else {
                    if (mOperation == OperationCode.INIT) {
                        Message msg = Message.obtain();
                        msg.what = MsgWhat.INIT_FALIED;
                        mClientHandler.sendMessage(msg);
                    }
                }
            } else {
                // The Messenger travels inside the Bundle so the service can reply through it.
                // getInstance returns the manager used by all delegating calls.
                Bundle bundle = new Bundle();
                bundle.putParcelable("messenger", mClientMessenger);
                try {
                    mRealAuthManager = AuthManager.Stub
                            .asInterface(service).getInstance(bundle);
                } catch (Exception e) {
                    CustomLog.e(TAG, "ServiceConnection Exception: "
                            + e);
                }
                // INITED is set even if getInstance threw, leaving mRealAuthManager null, so
                // delegating calls return OTHER_FAILED or cache.
                mStatus = StatusCode.INITED;
                // A first connection reports success through onInit, while a reconnection replays
                // any cached authenticate instead, so onInit fires once per init.
                if (!mIsConnecting) {
                    Message msg = Message.obtain();
                    msg.what = MsgWhat.INIT_SUC;
                    mClientHandler.sendMessage(msg);
                } else {
                    doCachedAuth();
                }
            }

            // Cleared only after doCachedAuth has run.
            mIsConnecting = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            CustomLog.d("ServiceConnection", "onServiceDisconnected() from threadid = "
                    + Thread.currentThread().getId());
            if (mStatus == StatusCode.RELEASE) {
                CustomLog.e(TAG, "onServiceDisconnected StatusCode: " + mStatus);
                return;
            }
            // A pending init or authenticate is failed through the handler; a pending SET_ARRT
            // stays set.
            if (mOperation == OperationCode.INIT) {
                Message msg = Message.obtain();
                msg.what = MsgWhat.INIT_FALIED;
                mClientHandler.sendMessage(msg);

            } else if (mOperation == OperationCode.AUTH) {
                Message msg = Message.obtain();
                msg.what = MsgWhat.AUTH_FAILED;
                mClientHandler.sendMessage(msg);
            }
            // Marks the rebind so authenticate caches requests and the next onServiceConnected
            // replays them rather than posting INIT_SUC.
            mIsConnecting = true;
            mRealAuthManager = null;
            // 重连服务
            bindService(mContext);
        }
    };

    private void registerBroadcastReceiver(Context context) {
        CustomLog.d(TAG, "registerBroadcastReceiver from threadid = "
                + Thread.currentThread().getId());
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AUTH_INFO_CHANGED);
            // Only senders holding AUTH_PERMISSION reach the receiver; the null scheduler runs
            // onReceive on the main thread.
            context.registerReceiver(mAuthInfoChangedBroadcastReceiver, filter,
                    AUTH_PERMISSION, null);
        } catch (Exception e) {
            CustomLog.d(TAG, "registerBroadcastReceiver exception" + e);
        }
        CustomLog.d(TAG, "registerBroadcastReceiver end from threadid = "
                + Thread.currentThread().getId());
    }

    /**
     * Failure, for example when registration never succeeded, is only logged.
     */
    private void unRegisterBroadcastReceiver(Context context) {
        CustomLog.d(TAG, "registerBroadcastReceiver from threadid = "
                + Thread.currentThread().getId());
        try {
            context.unregisterReceiver(mAuthInfoChangedBroadcastReceiver);
        } catch (Exception e) {
            CustomLog.d(TAG, "unRegisterBroadcastReceiver Exception" + e);
        }
    }

    /**
     * Set by setAccountAttr and kept until replaced; read only by the SET_ACCOUNT_ARRT handler
     * cases.
     */
    private OperationListener mOperationListener;

    /**
     * Null before the first connection, during a rebind and after release; every delegating call
     * checks it first.
     */
    private RealAuthManager mRealAuthManager;

    /**
     * Sent with each authenticate; null until setUserCenterUrl is called.
     */
    private String mUserCenterUrl;

    /**
     * Read only by init, so changing it after init has no effect on where logging goes.
     */
    private String logDir;

    /**
     * @return String - log dir
     */
    public String getLogDir() {
        return logDir;
    }

    /**
     * Sets the log dir; the auth log files go to its "auth" subfolder.
     */
    public void setLogDir(String dir) {
        logDir = dir;
    }

    // 日志中隐藏敏感信息
    private static String mask(String secret) {
        // Every non-null value becomes the same fixed placeholder, so logs show only whether a
        // secret was given, not its length. null stays null to show it was absent.
        return secret == null ? null : "******";
    }

    /**
     * Builds a text line with package name, versionName and versionCode, used for logging and sent
     * with authenticate. Returns an empty string if the lookup throws, including when called
     * before init with a null context.
     */
    private String getAppInfo(Context context) {
        try {
            String pkName = context.getPackageName();
            String versionName = context.getPackageManager()
                    .getPackageInfo(pkName, 0).versionName;
            int versionCode = context.getPackageManager()
                    .getPackageInfo(pkName, 0).versionCode;
            String appInfo = "  pkName ==" + pkName + "  versionName == "
                    + versionName + "  versionCode == " + versionCode;
            CustomLog.d(TAG, "appInfo == " + appInfo);
            return appInfo;
        } catch (Exception e) {
            CustomLog.d(TAG, "获取包名异常" + e.toString());
            return "";
        }
    }

}
