/*
 * Horizontal strip of photo tiles for a Remark, backed by a PhotoSelectionAdapter that the view
 * creates and owns. The constructor reads the photoSize attribute: the value 1 selects the large
 * tile size, and any other or absent value selects the normal size. That choice fixes both the
 * view's height and the adapter's tile size. The remark, the completed flag and both click
 * listeners are forwarded to the adapter, so the view keeps no copy of them.
 */
package nl.obdebex.android.ui.shared.photoselection;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import nl.obdebex.android.ViewStyleables;
import nl.obdebex.android.model.objects.Photo;
import nl.obdebex.android.model.objects.Remark;
import nl.obdebex.android.wl.enterprise.R;

public final class PhotoPickerView extends RecyclerView {
   private final PhotoSelectionAdapter adapter;
   /**
    * Set from the attributes in the constructor. setLarge changes only this field, not the height
    * already applied or the adapter built with the earlier value.
    */
   private boolean large;

   public PhotoPickerView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public PhotoPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      Resources.Theme theme = context.getTheme();
      int[] styleable = ViewStyleables.photoPickerView;
      // The defStyleAttr given to this constructor is not passed on: both style arguments here are
      // 0.
      TypedArray attributes = theme.obtainStyledAttributes(attrs, styleable, 0, 0);

      try {
         boolean isLarge = false;
         if (attributes.getInteger(R.styleable.PhotoPickerView_photoSize, 0) == 1) {
            isLarge = true;
         }

         this.large = isLarge;
      } finally {
         // Recycled in finally so the TypedArray is released even if reading the attribute throws.
         attributes.recycle();
      }

      // Width matches the parent. Height is fixed to one tile, chosen by the size flag at
      // construction.
      this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(this.large ? R.dimen.photo_selection_size_large : R.dimen.photo_selection_size)));
      LinearLayoutManager layoutManager = new LinearLayoutManager(context);
      // Tiles run side by side in a single row, which fits the one-tile height set above.
      layoutManager.setOrientation(RecyclerView.HORIZONTAL);
      this.setLayoutManager(layoutManager);
      // The adapter gets the same size flag that chose the height, so the tiles match the strip.
      this.adapter = new PhotoSelectionAdapter(context, this.large);
      this.setAdapter(this.adapter);
   }

   /**
    * When completed, the adapter drops its add tile and turns off long-press deletion.
    */
   public final boolean getCompleted() {
      return this.adapter.isCompleted();
   }

   public final boolean getLarge() {
      return this.large;
   }

   public final Function1<Remark, Unit> getOnAddClickListener() {
      return this.adapter.getOnAddClickListener();
   }

   public final Function2<Remark, Photo, Unit> getOnPhotoClickListener() {
      return this.adapter.getOnPhotoClickListener();
   }

   public final Remark getRemark() {
      return this.adapter.getRemark();
   }

   public final void setCompleted(boolean completed) {
      this.adapter.setCompleted(completed);
   }

   public final void setLarge(boolean large) {
      this.large = large;
   }

   public final void setOnAddClickListener(Function1<? super Remark, Unit> listener) {
      this.adapter.setOnAddClickListener(listener);
   }

   public final void setOnPhotoClickListener(Function2<? super Remark, ? super Photo, Unit> listener) {
      this.adapter.setOnPhotoClickListener(listener);
   }

   /**
    * The adapter moves its photo change listener to the new remark and rebinds every row.
    */
   public final void setRemark(Remark remark) {
      this.adapter.setRemark(remark);
   }
}
