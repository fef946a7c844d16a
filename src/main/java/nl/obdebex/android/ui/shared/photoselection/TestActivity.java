/*
 * Hosts a TestPhotoSelectionFragment in a full-screen FrameLayout built in code, to exercise the
 * photo picker. The fragment inflates activity_test and opens the default Realm, then gives its
 * remark and do-nothing click handlers to the PhotoPickerView in that layout. The Realm is closed
 * in onDestroy, and the fragment's view cache is cleared when its view is destroyed.
 */
package nl.obdebex.android.ui.shared.photoselection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import kotlin.Unit;

import io.realm.Realm;

import java.util.HashMap;

import nl.obdebex.android.base.AuthenticatedActivity;
import nl.obdebex.android.model.objects.Remark;
import nl.obdebex.android.wl.enterprise.R;

public final class TestActivity extends AuthenticatedActivity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setTitle("Test fotoselectie");
      FrameLayout container = new FrameLayout(this);
      container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      // The container takes the introViewPager id so the fragment transaction below can add the
      // fragment into it.
      container.setId(R.id.introViewPager);
      this.setContentView(container);
      TestActivity.TestPhotoSelectionFragment fragment = new TestActivity.TestPhotoSelectionFragment();
      this.getSupportFragmentManager().beginTransaction().add(R.id.introViewPager, fragment).commit();
   }

   public static final class TestPhotoSelectionFragment extends PhotoSelectionFragment {
      private Remark remark;
      /**
       * Opened in onCreateView and closed only in onDestroy, so it outlives each view of the
       * fragment.
       */
      private Realm realm;
      private HashMap viewCache;

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View view = inflater.inflate(R.layout.activity_test, container, false);
         this.realm = Realm.getDefaultInstance();
         Realm defaultRealm = this.realm;
         if (defaultRealm != null && view != null) {
            PhotoPickerView photoPickerView = view.findViewById(R.id.photoPickerView);
            if (photoPickerView != null) {
               // The transaction body is empty, so nothing is written to the Realm.
               defaultRealm.executeTransaction(transactionRealm -> {
               });
               // Uses whatever remark was given to setRemark before the view was created. With
               // null, the picker shows only its add tile.
               photoPickerView.setRemark(this.remark);
               // Both listeners ignore their arguments and just return Unit.
               photoPickerView.setOnAddClickListener(clickedRemark -> Unit.INSTANCE);
               photoPickerView.setOnPhotoClickListener((clickedRemark, photo) -> Unit.INSTANCE);
            }
         }

         return view;
      }

      @Override
      public void onRemarkChanged(Remark remark, boolean changed) {
      }

      @Override
      public void clearViewCache() {
         HashMap cache = this.viewCache;
         if (cache != null) {
            cache.clear();
         }

      }

      @Override
      public void onDestroyView() {
         super.onDestroyView();
         // The cache is cleared after the base class destroys the view, so no views from the old
         // layout stay referenced.
         this.clearViewCache();
      }

      @Override
      public void onDestroy() {
         // The Realm is closed before super.onDestroy runs.
         Realm currentRealm = this.realm;
         if (currentRealm != null) {
            currentRealm.close();
         }

         super.onDestroy();
      }

      /**
       * Only takes effect if called before onCreateView, since the remark is read only there.
       */
      public final void setRemark(Remark remark) {
         this.remark = remark;
      }
   }
}
