/*
 * Shows the upgrade_account layout as a fragment. It is inflated without attaching to the
 * container, because the fragment manager adds the returned view itself.
 */
package com.free.vpn.proxy.unblock.vpnfreeeasy;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** The upgrade page; its back button calls MainActivity.backButtonClick. */
public class UpgradeAccountFragment extends Fragment {
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.upgrade_account, container, false);
   }
}
