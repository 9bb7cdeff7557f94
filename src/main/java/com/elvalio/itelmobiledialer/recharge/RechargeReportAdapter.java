/*
 * Builds each row of the recharge history list from a RechargeRecord, reusing inflated rows
 * through a ViewHolder kept as the row's tag. A row shows the description with the amount, the
 * record type with a short label derived from it, the date, the amount in USD and the time on a
 * 12-hour clock. A date header appears on the first row and wherever a row's date differs from the
 * row above it, so grouping depends on the list already being in date order. Every record's
 * dateTime must hold a date and a time separated by a space.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RechargeReportAdapter extends ArrayAdapter<RechargeRecord> {
    LayoutInflater inflater;
    List<RechargeRecord> items;

    public RechargeReportAdapter(Context context, LayoutInflater layoutInflater, List<RechargeRecord> list){
        super(context, R.layout.recharge_share_report_item, list);
        inflater = layoutInflater;
        items = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View row;
        // Only a fresh row needs inflating and view lookups. A recycled row brings its holder back
        // from the tag, so any view not set below keeps the text of the record it showed before.
        if(convertView == null){
            holder = new ViewHolder();
            row = inflater.inflate(R.layout.recharge_share_report_item, null);
            holder.content = row.findViewById(R.id.content);
            holder.headerLayout = row.findViewById(R.id.header_layout);
            holder.header = row.findViewById(R.id.header);
            holder.description = row.findViewById(R.id.description);
            holder.rechargeBy = row.findViewById(R.id.rechargeBy);
            holder.time = row.findViewById(R.id.time);
            holder.date = row.findViewById(R.id.date);
            holder.rechargeType = row.findViewById(R.id.rechargeType);
            holder.amountView = row.findViewById(R.id.amountView);
            row.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
            row = convertView;
        }
        // items is the same list passed to the superclass, so positions match the adapter's count.
        final RechargeRecord item = items.get(position);
        holder.description.setText(item.description + ":   " + item.amount);
        holder.rechargeBy.setText(item.type);
        // The label is chosen by substring, checked in order. A type containing "Recharge Card"
        // shows "Voucher", and one containing "Balance Sent" shows "Balance Transfer". Anything
        // else clears the label so a recycled row shows no stale text.
        if(item.type.contains("Recharge Card")){
            holder.rechargeType.setText("Voucher");
        } else if(item.type.contains("Balance Sent")){
            holder.rechargeType.setText("Balance Transfer");
        } else{
            holder.rechargeType.setText("");
        }
        // For "yyyy-MM-dd HH:mm:ss", index 0 is the date part and index 1 the time part. A
        // dateTime without a space makes the index-1 split throw ArrayIndexOutOfBoundsException.
        String dateString = item.dateTime.split(" ")[0];
        String timeString = item.dateTime.split(" ")[1];
        String amountString = "Amount: "+item.amount+" USD";
        holder.date.setText(dateString);
        holder.amountView.setText(amountString);
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
        String headerText = "YESTERDAY";
        // The first row always shows a header. It reads TODAY when its date equals the device's
        // current date, and YESTERDAY when it equals the date 24 hours before now. Otherwise it is
        // the date rewritten as "dd MMM yyyy".
        if(position == 0){
            String todayDateString = originalFormat.format(new java.util.Date());
            if(dateString.equals(todayDateString)){
                headerText = "TODAY";
            }else{
                Date oldDate;
                String yestDateString = originalFormat.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000));
                if(dateString.equals(yestDateString)){
                    headerText = "YESTERDAY";
                }else{
                    try {
                        // parse reads only the leading "yyyy-MM-dd" and ignores the trailing time.
                        // If even that fails, the raw date part becomes the header.
                        oldDate = originalFormat.parse(item.dateTime);
                        SimpleDateFormat headerFormat = new SimpleDateFormat("dd MMM yyyy");
                        headerText = headerFormat.format(oldDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        headerText = dateString;
                    }
                }
            }
            holder.header.setText(headerText);
            holder.headerLayout.setVisibility(View.VISIBLE);
        }
        // The source hour is 0-23 (HH). If parsing fails, a recycled row keeps its previous time text.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Example: a time of 14:05:00 is shown as 02.05 PM, with the date reordered as dd/MM/yyyy.
        // The AM/PM marker follows the default locale.
        SimpleDateFormat newFormat = new SimpleDateFormat("dd/MM/yyyy hh.mm a");
        Date oldDate;
        try {
            oldDate = dateTimeFormat.parse(item.dateTime);
            holder.time.setText(newFormat.format(oldDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Show a date header only when this row's date differs from the previous row's
        if(position != 0){
            // Compares the date part of this record with the previous one. Matching dates hide the
            // header, which also clears a header left visible on a recycled row.
            String dateString1 = items.get(position - 1).dateTime.split(" ")[0];
            String dateString2 = items.get(position).dateTime.split(" ")[0];
            if(dateString2.equals(dateString1)){
                holder.headerLayout.setVisibility(View.GONE);
            }else{
                // Same TODAY, YESTERDAY or formatted-date choice as for the first row, applied
                // where a new date group starts.
                if(dateString.equals(originalFormat.format(new Date()))){
                    headerText = "TODAY";
                }else{
                    Date oldDate1;
                    if(dateString.equals(originalFormat.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000)))){
                        headerText = "YESTERDAY";
                    }else{
                        try {
                            oldDate1 = originalFormat.parse(item.dateTime);
                            SimpleDateFormat headerFormat = new SimpleDateFormat("dd MMM yyyy");
                            headerText = headerFormat.format(oldDate1);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            headerText = dateString;
                        }
                    }
                }
                holder.header.setText(headerText);
                holder.headerLayout.setVisibility(View.VISIBLE);
            }
        }

        return row;
    }

    /**
     * Caches the row's views so getView avoids repeated findViewById calls on recycled rows.
     */
    private class ViewHolder{
        TextView description, date, time, rechargeBy, rechargeType, header, amountView;
        LinearLayout content, headerLayout;
    }
}
