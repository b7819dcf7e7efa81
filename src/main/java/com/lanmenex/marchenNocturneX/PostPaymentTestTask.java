/*
 * Posts a fixed sample payment through the SDK's request API and shows the answer. doInBackground
 * builds a payment with two items on a worker thread and runs the request, returning null if
 * anything throws. onPostExecute then runs on the UI thread. It writes a summary of the first
 * returned payment into the given TextView and opens that payment's transaction dialog with the
 * given Context.
 */
package com.lanmenex.marchenNocturneX;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.nutaku.game.sdk.osapi.NutakuApi;
import com.nutaku.game.sdk.osapi.model.NutakuPayment;
import com.nutaku.game.sdk.osapi.model.NutakuPaymentItem;
import com.nutaku.game.sdk.osapi.payment.NutakuPaymentRequest;
import com.nutaku.game.sdk.osapi.payment.NutakuPaymentResponse;

public class PostPaymentTestTask extends AsyncTask<Void, Void, NutakuPaymentResponse> {

    private NutakuPayment mResponsePayment;

    private Context context = null;
    private TextView mTextView;

    public PostPaymentTestTask(Context ctx,TextView tv) {
        context = ctx;
        mTextView = tv;
    }

    @Override
    protected NutakuPaymentResponse doInBackground(Void... params) {
        // Stays null if building or running the request throws, and onPostExecute treats null as
        // nothing to show.
        NutakuPaymentResponse response = null;
        try {
            NutakuPayment payment = new NutakuPayment();
            payment.setCallbackUrl("https://yourgame.com/payment_callback.php");
            payment.setFinishPageUrl("https://www.nutaku.net");
            payment.setMessage("Featured product");

            NutakuPaymentItem item1 = new NutakuPaymentItem();
            item1.setItemId("sample11");
            item1.setItemName("Sample Item 1");
            item1.setUnitPrice(100);
            item1.setQuantity(10);
            item1.setImageUrl("https://www.example.com/image/item_01.jpg");
            item1.setDescription("This is very useful.");
            payment.getPaymentItems().add(item1);

            NutakuPaymentItem item2 = new NutakuPaymentItem();
            item2.setItemId("sample12");
            item2.setItemName("Sample Item 2");
            item2.setUnitPrice(100);
            item2.setQuantity(5);
            item2.setImageUrl("https://www.example.com/image/item_02.jpg");
            item2.setDescription("This is not bad.");
            payment.getPaymentItems().add(item2);
            NutakuPaymentRequest req = NutakuApi.getRequestApi().postPayment(payment);
            // AsyncTask runs doInBackground on a worker thread, so this request call stays off the
            // UI thread.
            response = req.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(NutakuPaymentResponse result) {
        super.onPostExecute(result);

        if (result == null) {
            return;
        }

        String responseDetail = "";
        if (result.isSuccess()) {
            // A successful response is read at index 0, so it must hold at least one payment.
            NutakuPayment respayment = result.getPayments().get(0);
            mResponsePayment = respayment;

            responseDetail += "*** post payment response ***\n\n";
            responseDetail += "payment id   : " + respayment.getPaymentId() + "\n\n";
            responseDetail += "status       : " + respayment.getStatus() + "\n\n";
            responseDetail += "ordered time : " + respayment.getOrderedTime().toString() + "\n\n";

            responseDetail += "\n\n";
            mTextView.setText(responseDetail);
        }
        // Only the success branch above sets this field, so a failed response shows nothing and
        // opens no dialog.
        if (mResponsePayment != null) {
            mResponsePayment.openTransactionDialog(context);
        }
    }

}
