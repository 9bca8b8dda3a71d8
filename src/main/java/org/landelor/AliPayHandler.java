/*
 * Runs an Alipay payment from a semicolon-separated key=value parameter string and shows the
 * outcome as a toast. aliToPay parses the string, calls the SDK on a new thread, adds orderId to
 * the SDK's result map and posts that map to a static Handler, which picks a message by
 * resultStatus. initContext must be called first, because both the SDK call and the toasts use the
 * stored Activity.
 */
package org.landelor;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

import java.util.Hashtable;
import java.util.Map;

import org.cocos2dx.lua.tools.ParseParamString;
import org.json.JSONException;
import org.json.JSONObject;

public class AliPayHandler {

	private static final int SDK_PAY_FLAG = 1;
    private static Activity mContext;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * first initialises this class. Results posted from the pay thread are handled on that thread.
     */
    private static Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    Map<String,String> param = (Map<String,String>)msg.obj;
                    PayResult payResult = new PayResult(param);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    String payType = "ZhiFuBao";
                    // orderId does not come from the SDK; aliToPay put it into the result map
                    // before posting the message.
                    String orderId = param.get("orderId");
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(mContext, "支付成功", Toast.LENGTH_SHORT).show();
                        uploadPayInfo(resultStatus,"支付成功",payType,orderId);
                    } else if(TextUtils.equals(resultStatus, "8000")){
                        Toast.makeText(mContext, "支付结果确认中", Toast.LENGTH_SHORT).show();
                        uploadPayInfo(resultStatus,"支付结果确认中",payType,orderId);
                    } else {
                        Toast.makeText(mContext, "支付失败", Toast.LENGTH_SHORT).show();
                        uploadPayInfo(resultStatus,"支付失败",payType,orderId);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public static void initContext(Activity context){
        mContext = context;
    }

    private static void uploadPayInfo(String paycode,String payinfo,String paytype,String orderId){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("paycode", paycode);
            jsonObject.put("payinfo", payinfo);
            jsonObject.put("paytype", paytype);
            jsonObject.put("event", "paypoint");
            jsonObject.put("orderId", orderId);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * param-value 格式转换成Hashtable类型
     * @param str 传入数据
     * @param splitStr 分割符
     * @return 解析得到的键值表
     */
    private static Hashtable<String, String> parse(String str, String splitStr) {
        return ParseParamString.parse(str, splitStr);
    }

    private static Hashtable<String, String> parsePayParam(String str) {
        if (str == null) {
            return null;
        }
        Hashtable<String, String> table = parse(str, ";");
        if (table == null) {
            return null;
        }
        return table;
    }

    public static void aliToPay(String payParam) {
        Map<String, String> map = parsePayParam(payParam);
        final String orderId = map.get("orderId");
        // The whole order string passed to the SDK is expected under the key sign.
        final String orderInfo = map.get("sign");

        // payV2 blocks until the payment ends, so it runs off the calling thread, and its result
        // returns to mHandler as a message.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(mContext);
                Map<String,String> result = alipay.payV2(orderInfo, true);
                result.put("orderId",orderId);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
