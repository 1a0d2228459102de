/*
 * Binds AlarmClock objects to list rows that show the time and an on/off switch, reusing inflated
 * rows through a ViewHolder stored in each view's tag. When the user flips a row's switch, the
 * registered SetOnClickDialogListener gets the row position and new state. The time text is then
 * recoloured between colorEnabled and colorDisabled. The adapter itself never writes to the
 * AlarmClock objects.
 */
package com.zalleto.thinkark.audiohelper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zalleto.thinkark.audiohelper.R;
import com.zalleto.thinkark.audiohelper.model.AlarmClock;

import java.util.List;

public class AlarmClockAdapter extends ArrayAdapter<AlarmClock> {
    private int resourceId;
    /**
     * Holder of whichever row getView bound last; every getView call reassigns it before touching
     * any view.
     */
    private ViewHolder holder = null;
    private Context mContext;

    private SetOnClickDialogListener mSetOnClickDialogListener;

    public interface SetOnClickDialogListener {
        void onClickDialogListener(int position, boolean isChecked);
    }

    /**
     * Only one listener is kept: a later call replaces the earlier one, and null silences switch
     * callbacks.
     */
    public void OnSetOnClickDialogListener(SetOnClickDialogListener listener) {
        mSetOnClickDialogListener = listener;
    }

    /**
     * textViewResourceId is the row layout inflated for new rows, so it must contain alarm_switch
     * and alarm_time.
     */
    public AlarmClockAdapter(Context context, int textViewResourceId, List<AlarmClock> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AlarmClock alarmClock = getItem(position);

        View view;
        // A null convertView means no recycled row is available, so a fresh row is inflated and
        // its child views are looked up once and cached in the tag.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);

            holder = new ViewHolder();
            holder.alarm_switch = view.findViewById(R.id.alarm_switch);
            holder.alarm_time = view.findViewById(R.id.alarm_time);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Minutes are zero-padded but hours are not, e.g. hour 7 and minute 5 show as "7:05".
        String time = String.format("%d:%02d", alarmClock.getHour(), alarmClock.getMinute());
        holder.alarm_time.setText(time);
        if (alarmClock.isOn()) {
            holder.alarm_time.setTextColor(mContext.getResources().getColor(R.color.colorEnabled));
        } else {
            holder.alarm_time.setTextColor(mContext.getResources().getColor(R.color.colorDisabled));
        }
        // The recycled row's old listener is dropped first, so setting the state reports no toggle.
        holder.alarm_switch.setOnCheckedChangeListener(null);
        holder.alarm_switch.setChecked(alarmClock.isOn());
        holder.alarm_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (null != mSetOnClickDialogListener)
                    mSetOnClickDialogListener.onClickDialogListener(position, isChecked);

                // Assumes the switch's direct parent is a RelativeLayout that also holds
                // alarm_time; any other layout shape makes this cast fail.
                RelativeLayout relativeLayout = (RelativeLayout) buttonView.getParent();
                TextView textView = relativeLayout.findViewById(R.id.alarm_time);
                if (isChecked) {
                    textView.setTextColor(mContext.getResources().getColor(R.color.colorEnabled));
                } else {
                    textView.setTextColor(mContext.getResources().getColor(R.color.colorDisabled));
                }
            }
        });

        return view;
    }

    private class ViewHolder {
        Switch alarm_switch;
        TextView alarm_time;
    }
}
