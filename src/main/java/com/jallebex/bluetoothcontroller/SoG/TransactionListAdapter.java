/*
 * Fills the rows of a list of transactions, one row per transaction, with a status label, a
 * background tint, an optional job card and the start and end times. getView reuses recycled row
 * views through a holder stored in the view tag. It then asks getTransactionStatus to classify the
 * transaction against the current time in seconds. The adapter's context must be an Activity,
 * because rows are inflated with that activity's layout inflater.
 */
package com.jallebex.bluetoothcontroller.SoG;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallebex.bluetoothcontroller.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TransactionListAdapter extends ArrayAdapter<Transaction> {
    private Context mListContext;
    private int mLayoutResourceId;
    private List<Transaction> mTransactions = null;

    /**
     * Pairs the row tint with the status text chosen for one transaction.
     */
    private class TransactionStatus {
        int color;
        String response;
    }

    public TransactionListAdapter(Context context, int layoutResourceId,
                                  ArrayList<Transaction> transactions) {
        super(context, layoutResourceId, transactions);
        mListContext = context;
        mLayoutResourceId = layoutResourceId;
        mTransactions = transactions;
    }

    private class TransactionListHolder {   //class to hold up view cells of list views
        TextView textViewStatus;
        TextView textViewJobCard;
        TextView textViewStart;
        TextView textViewEnd;
    }

    /**
     * Compares start and end, in seconds, with the current time. Both zero means no time limit and
     * counts as good; start < now < end is good; both in the past is unsafe; a start in the future
     * is future. Any other case, such as start or end exactly equal to now, keeps the transparent
     * unknown default. For example, with now = 1000, start = 900 and end = 950 the row is red and
     * unsafe.
     */
    private TransactionStatus getTransactionStatus(Context context, Transaction transaction) {
        TransactionStatus transactionStatus = new TransactionStatus();
        transactionStatus.color = Color.TRANSPARENT;
        transactionStatus.response = context.getResources().getString(R.string.transactionStatus_unknown);

        if ((transaction.getStart() == 0) && (transaction.getEnd() == 0)) {
            transactionStatus.color = Color.GREEN;
            transactionStatus.response = context.getResources().getString(R.string.transactionStatus_good);
        } else if ((transaction.getStart() < (new Date().getTime() / 1000)) && (transaction.getEnd() > (new Date().getTime() / 1000))) {
            transactionStatus.color = Color.GREEN;
            transactionStatus.response = context.getResources().getString(R.string.transactionStatus_good);
        } else if ((transaction.getStart() < (new Date().getTime() / 1000)) && (transaction.getEnd() < (new Date().getTime() / 1000))){
            transactionStatus.color = Color.RED;
            transactionStatus.response = context.getResources().getString(R.string.transactionStatus_unsafe);
        } else if ((transaction.getStart() > (new Date().getTime() / 1000))){
            transactionStatus.color = Color.rgb(255, 140, 0);
            transactionStatus.response = context.getResources().getString(R.string.transactionStatus_future);
        }

        return transactionStatus;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TransactionListHolder holder = null;

        // Inflates the row and caches its text views only for a new row; a recycled row already
        // carries its holder in the tag.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) mListContext).getLayoutInflater();
            convertView = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new TransactionListHolder();
            holder.textViewJobCard = convertView.findViewById(R.id.listItem_lockInfo_textView_jobCard);
            holder.textViewStart = convertView.findViewById(R.id.listItem_lockInfo_textView_timeStart);
            holder.textViewEnd = convertView.findViewById(R.id.listItem_lockInfo_textView_timeEnd);
            holder.textViewStatus = convertView.findViewById(R.id.listItem_lockInfo_textView_status);

            convertView.setTag(holder);
        } else {
            holder = (TransactionListHolder) convertView.getTag();
        }

        Transaction transaction = mTransactions.get(position);

        TransactionStatus status = getTransactionStatus(mListContext, transaction);

        // Looked up on every call because the holder does not keep the layout.
        LinearLayout layout = convertView.findViewById(R.id.listItem_lockInfo_layout);
        layout.setBackgroundColor(status.color);
        // An alpha of 50 out of 255 keeps the status colour as a faint tint behind the text.
        layout.getBackground().setAlpha(50);

        holder.textViewStatus.setText(status.response);

        String jobCard = transaction.getJobCard();
        if ((jobCard != null) && !(jobCard.equals(""))) {
            holder.textViewJobCard.setText(jobCard);
            holder.textViewJobCard.setVisibility(View.VISIBLE);
        } else {
            holder.textViewJobCard.setVisibility(View.GONE);
        }

        // Times are stored in seconds, so they are multiplied by 1000 for Date. A start or end of
        // 0 therefore shows the epoch in the default time zone.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        Date date = new Date(transaction.getStart() * 1000);
        holder.textViewStart.setText(timeFormat.format(date));

        date = new Date(transaction.getEnd() * 1000);
        holder.textViewEnd.setText(timeFormat.format(date));

        return convertView;
    }
}
