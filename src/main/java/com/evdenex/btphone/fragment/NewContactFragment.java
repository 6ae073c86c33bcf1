package com.evdenex.btphone.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenex.btphone.MyApplication;
import com.evdenex.btphone.R;
import com.evdenex.btphone.adapter.ContactsAdapter;
import com.evdenex.btphone.entity.ContactsInfo;
import com.evdenex.btphone.ui.NewMainActivity;
import com.evdenex.btphone.utils.Util;
import com.evdenex.btphone.view.MySideBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewContactFragment extends Fragment {
    private static final String tag = "NewContactFragment";
    private MyApplication application;
    private ImageView mSearchClear;
    private EditText mSearchEdit;
    private ListView mlist;
    private TextView mSideText;
    private ContactsAdapter mAdapter;
    private ArrayList<ContactsInfo> infos;
    private MySideBar mSideBar;
    private FloatingActionButton fab;
    private Handler mHandler = new Handler();
    private MySideThread mSideThread = new MySideThread();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_fragment_contacts, container, false);

        application = MyApplication.getInstance();
        infos = application.getmContactsInfo();
        mlist = view.findViewById(R.id.list_contacts);
        mSearchEdit = view.findViewById(R.id.frame_edit_search);
        mSearchClear = view.findViewById(R.id.frame_search_clear);
        mSideText = view.findViewById(R.id.frame_sideBar_text);
        mSideBar = view.findViewById(R.id.view_mySideBar);
        fab = view.findViewById(R.id.fab_btn_addContact);
        if (null == infos) {
            mSideBar.setVisibility(View.GONE);
        }
        initListener();
        return view;
    }

    private void initListener() {
        mSideBar.setOnTouchingLetterChangedListener(new MySideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                mSideText.setText(s);
                mSideText.setVisibility(View.VISIBLE);
                mHandler.removeCallbacks(mSideThread);
                mHandler.postDelayed(mSideThread, 500);
                int position = mAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    mlist.setSelection(position);
                }
            }
        });
        mSearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchEdit.setText("");
            }
        });
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String e = mSearchEdit.getText().toString();
                if ("".equals(e)) {
                    mSearchClear.setVisibility(View.INVISIBLE);
                } else {
                    mSearchClear.setVisibility(View.VISIBLE);
                }
                if (e.length() > 0) {
                    ArrayList<ContactsInfo> searchinfos = (ArrayList<ContactsInfo>) search(e);
                    if (null != searchinfos && null != mAdapter) {
                        mAdapter.assignment(searchinfos);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    contactsQueried();
                }
                mlist.setSelection(0);
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType("vnd.android.cursor.dir/person");
                intent.setType("vnd.android.cursor.dir/contact");
                intent.setType("vnd.android.cursor.dir/raw_contact");
                startActivity(intent);
            }
        });
        mlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (Util.isFastDoubleClick()) return;
                ContactsInfo info = (ContactsInfo) mlist.getAdapter().getItem(position);
                String conName = info.getConName();
                String conPhoneNum = info.getConPhoneNum();
                String conPhotoId = info.getConPhotoId();
                long conId = info.getConId();
                ((NewMainActivity) getActivity()).doDial(conName, conPhoneNum, conPhotoId, conId);
            }
        });
        mlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ContactsInfo info = (ContactsInfo) mlist.getAdapter().getItem(position);
                final String cName = info.getConName();
                final String cPhoneNum = info.getConPhoneNum();
                final String cPhotoId = info.getConPhotoId();
                final long cId = info.getConId();
                Resources res = getActivity().getResources();
                String[] strArray = res.getStringArray(R.array.contacts_dial);
                final NewMainActivity mc = (NewMainActivity) getActivity();
                new AlertDialog.Builder(getActivity()).setItems(strArray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                mc.doOriginalDial(cName, cPhoneNum, cPhotoId, cId);
                                break;
                            case 1:
                                mc.doDialadd0(cName, cPhoneNum, cPhotoId, cId);
                                break;
                        }
                    }
                }).show();
                return true;
            }
        });
    }

    private List<ContactsInfo> search(String queryStr) {
        List<ContactsInfo> results = new ArrayList<>();
        if (application.getmContactsInfo() != null) {
            if (queryStr.matches("^([0-9]|[/+]).*")) {
                String patternStr = queryStr.replaceAll("\\-|\\s", "");
                for (ContactsInfo info : application.getmContactsInfo()) {
                    if ((info.getConPhoneNum() != null) && (info.getConName() != null)
                            && ((info.simpleNumber).contains(patternStr) || (info.getConName()).contains(queryStr))
                            && (!results.contains(info))) {
                        results.add(info);
                    }
                }
            } else {
                for (ContactsInfo info : application.getmContactsInfo()) {
                    if ((info.getConPhoneNum() != null) && (info.getConName() != null)
                            && ((info.getConName().toLowerCase(Locale.CHINESE)).contains(queryStr.toLowerCase(Locale.CHINESE))
                            || (info.conPinyin.toLowerCase(Locale.CHINESE)).contains(queryStr.toLowerCase(Locale.CHINESE))
                            || (info.conPinyinHdr.toLowerCase(Locale.CHINESE)).contains(queryStr.toLowerCase(Locale.CHINESE)))
                            && (!results.contains(info))) {
                        results.add(info);
                    }
                }
            }
        }
        return results;
    }

    public void contactsQueried() {
        Log.w(tag, "联系人获取完毕，显示Adapter");
        application = MyApplication.getInstance();
        if (application != null) {
            infos = application.getmContactsInfo();
            mAdapter = new ContactsAdapter(getActivity(), infos);
            mAdapter.assignment(infos);
            mlist.setAdapter(mAdapter);
            mSideBar.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private class MySideThread implements Runnable {
        @Override
        public void run() {
            mSideText.setVisibility(View.GONE);
        }
    }
}
