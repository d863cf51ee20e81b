/*
 * RecyclerView adapter over a list of account names that the caller owns; each row reports taps on
 * the name and on the delete icon to the Listener. The adapter never removes a row by itself: the
 * listener decides, then calls removeItem, which changes the shared list and notifies the view.
 */
package com.briretix.student.lib.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.briretix.student.lib.R;

import java.util.ArrayList;

/**
 * 登录页下拉的历史账号: 点击账号选中，点击删除图标由Listener确认后删除。
 * 删除的是传进来的那个列表里的项。
 */
public class LoginAccountRecordAdapter extends RecyclerView.Adapter<LoginAccountRecordAdapter.Holder> {
    private final ArrayList<String> list;
    private final Listener listener;

    /**
     * clickedItem receives the row's account text; removeItem is a request to delete, not a
     * finished removal.
     */
    public interface Listener {
        void removeItem(String item);

        void clickedItem(String item);
    }

    public LoginAccountRecordAdapter(ArrayList<String> list, Listener listener) {
        this.list = list;
        this.listener = listener;
    }

    public void removeItem(String item) {
        // indexOf finds the first equal string, so with duplicates only the first is removed; an
        // item not in the list is ignored.
        int position = list.indexOf(item);
        if (position >= 0) {
            list.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.login_account_record_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The string, not the position, is captured, so a click after other rows were removed
        // still reports the right account.
        final String item = list.get(position);
        holder.account.setText(item);
        holder.account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.clickedItem(item);
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.removeItem(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView account;
        final View delete;

        Holder(View itemView) {
            super(itemView);
            account = itemView.findViewById(R.id.tv_account);
            delete = itemView.findViewById(R.id.iv_delete);
        }
    }
}
