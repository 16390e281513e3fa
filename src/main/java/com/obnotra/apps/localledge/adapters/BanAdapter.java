/*
 * Lists the banned-subscriber records of a ledge, one row per LedgeSubscriber with the name and an
 * unban button. A click passes the row's object id to doUnban, which shows a loading HUD and
 * deletes every matching record on the Parse backend in the background. When each delete answers,
 * the record either leaves the list or a toast reports the error. In both cases the HUD is hidden
 * and the optional NotifiRefresh listener is told the data changed.
 */
package com.obnotra.apps.localledge.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotra.apps.localledge.R;
import com.obnotra.apps.localledge.dialog.HudHelper;
import com.obnotra.apps.localledge.objects.LedgeSubscriber;
import com.parse.DeleteCallback;
import com.parse.ParseException;

import java.util.List;

public class BanAdapter extends BaseAdapter {
    private List<LedgeSubscriber> listBans;
    private Context context;
    private String ledgeId;

    /**
     * Holds the caller's list itself, not a copy, so removals in doUnban change the caller's list
     * too. notifiRefresh may be null.
     */
    public BanAdapter(List<LedgeSubscriber> listBans, Context context, String leId, NotifiRefresh notifiRefresh) {
        this.listBans = listBans;
        this.context = context;
        ledgeId = leId;
        this.notifiRefresh = notifiRefresh;
    }

    @Override
    public int getCount() {
        return listBans.size();
    }

    @Override
    public Object getItem(int position) {
        return listBans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder in its tag; only a fresh row is inflated
        // and searched with findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.ban_item, null);
            holder = new ViewHolder();
            holder.subscriberName = (TextView) convertView.findViewById(R.id.tv_subs_name);
            holder.btnUnBan = (Button) convertView.findViewById(R.id.btn_ban_unban);
            holder.indicator = (ProgressBar) convertView.findViewById(R.id.rowIndicator);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind because a recycled row keeps whatever state the previous item left on
        // it.
        holder.btnUnBan.setVisibility(View.VISIBLE);
        holder.subscriberName.setText(listBans.get(position).getUserName());
        final ViewHolder finalHolder = holder;
        holder.btnUnBan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUnban(finalHolder, listBans.get(position).getObjectId());
            }
        });
        return convertView;
    }

    private void doUnban(ViewHolder holder, String objectId) {
        HudHelper.showLoadingWithMessage(context, context.getString(R.string.progress_update_list));
        Log.i("SubscriberAdapter", "btn ban click");
        // Scans the whole list. Each entry whose id matches gets its own background delete, and
        // each of those callbacks hides the HUD and notifies the listener.
        for (int i1 = 0; i1 < listBans.size(); i1++) {
            final LedgeSubscriber ls = listBans.get(i1);
            if (ls.getObjectId().equals(objectId)) {
                ls.deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(ParseException arg0) {
                        if (arg0 == null) {
                            // Removes by reference, so the entry captured as ls goes even if
                            // positions shifted while the delete ran.
                            listBans.remove(ls);
                            notifyDataSetChanged();
                        } else {
                            Log.e("error when ban some one", "ban error mess = " + arg0.getMessage());
                            // The toast is guarded so that an exception while showing it is only
                            // printed and the HUD is still hidden below.
                            try {
                                Toast.makeText(context, context.getApplicationContext().getString(R.string.toast_error_occur_when_trying_to_ban_this_person), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        HudHelper.hideLoadingMessage();
                        if (notifiRefresh != null) {
                            notifiRefresh.onDataChange();
                        }
                    }
                });
            }
        }
    }

    private NotifiRefresh notifiRefresh ;

    /**
     * Called after every finished unban attempt, successful or not.
     */
    public interface NotifiRefresh {
        void onDataChange();
    }

    /**
     * Views looked up once per inflated row and reused on every later bind of that row.
     */
    static class ViewHolder {
        TextView subscriberName;
        Button btnUnBan;
        ProgressBar indicator;
    }
}
