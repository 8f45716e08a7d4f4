package cn.dradaria.neoshare.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;

/**
 * The login prompt that a tab shows to a visitor (FeedMainFragment's page 0). Its login button
 * opens the login as the login screen's does: the app's own login page when asked for or off a
 * Nubia ROM, else the system account's choice of login.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_FROM_APP = "from_app";

    public static LoginFragment newInstance(boolean fromApp) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FROM_APP, fromApp);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        view.findViewById(R.id.login_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        boolean fromApp = getArguments() != null && getArguments().getBoolean(ARG_FROM_APP);
        if (fromApp || !XApplication.getAccountFullClient().isNubiaRom()) {
            startActivity(new Intent(getActivity(), NubiaLoginActivity.class));
        } else {
            XApplication.getAccountFullClient().loginBySystemAccountOrOhterWays(getActivity());
        }
    }
}
