/*
 * Adapter for the photo strip of a Remark. While not completed, position 0 is an add tile and
 * positions 1 to n show the photos. When completed, photos start at position 0. Clicks on the add
 * tile or on a photo go to listeners set by the owner. A long press on a photo, when not
 * completed, asks for confirmation and then deletes it through PhotoDeleter in a Realm
 * transaction. setRemark moves a change listener onto the remark's photo list, and each change
 * schedules notifyDataSetChanged on the main thread 400 ms later.
 */
package nl.obdebex.android.ui.shared.photoselection;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import io.realm.Realm;
import io.realm.RealmList;

import nl.obdebex.android.ViewIds;
import nl.obdebex.android.data.PhotoDeleter;
import nl.obdebex.android.utils.KeyboardUtils;
import nl.obdebex.android.model.objects.Photo;
import nl.obdebex.android.model.objects.Remark;
import nl.obdebex.android.wl.enterprise.R;

public final class PhotoSelectionAdapter extends RecyclerView.Adapter<PhotoSelectionAdapter.PhotoSelectionViewHolder> {
   private static final int TYPE_ADD = 0;
   private static final int TYPE_PHOTO = 1;
   /**
    * Used by setRemark both to add and to remove the listener on a photo list. Each time, it is
    * wrapped in a new ChangeListenerWrapper.
    */
   private Function1<? super RealmList<Photo>, Unit> changeListener;
   /**
    * When true, there is no add tile and each position is the photo index itself. When false, the
    * photo index is position minus one.
    */
   private boolean completed;
   private final Context context;
   /**
    * Selects the large size both when inflating rows and when sizing the image drawn into them.
    */
   private final boolean large;
   private Function1<? super Remark, Unit> onAddClickListener;
   private Function2<? super Remark, ? super Photo, Unit> onPhotoClickListener;
   private Remark remark;

   public PhotoSelectionAdapter(Context context, boolean large) {
      super();
      this.context = context;
      this.large = large;
      // Refresh the list shortly after the photos of the remark have changed.
      this.changeListener = new Function1<RealmList<Photo>, Unit>() {
         @Override
         public Unit invoke(RealmList<Photo> photos) {
            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
               @Override
               public final void run() {
                  PhotoSelectionAdapter.this.notifyDataSetChanged();
               }
            }, 400L);
            return Unit.INSTANCE;
         }
      };
   }

   /**
    * Shows the confirmation dialog and returns true at once, so the long press counts as consumed
    * before the user answers.
    */
   public final boolean showDeleteDialog(final int position) {
      (new AlertDialog.Builder(this.context, R.style.ObdeBexDialogTheme)).setTitle(R.string.photo_viewer_delete_title).setMessage(R.string.photo_viewer_delete_message).setPositiveButton(R.string.photo_viewer_delete_positive, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            Realm realm = Realm.getDefaultInstance();
            if (realm != null) {
               realm.executeTransaction(new Realm.Transaction() {
                  @Override
                  public final void execute(Realm transactionRealm) {
                     Remark currentRemark = PhotoSelectionAdapter.this.getRemark();
                     if (currentRemark != null && currentRemark.isValid()) {
                        // Uses the add-first layout, so position 3 deletes photo index 2. The
                        // remark is read again inside the transaction, so the current one is used
                        // rather than the one seen at bind time.
                        Photo photo = currentRemark.getPhotos().get(position - 1);
                        if (photo != null) {
                           PhotoDeleter.delete(photo);
                        }
                     }

                  }
               });
               // Closes the Realm instance opened for this deletion once the transaction has run.
               realm.close();
            }

         }
      }).setNegativeButton(R.string.photo_viewer_delete_negative, null).create().show();
      return true;
   }

   @Override
   public int getItemCount() {
      // One add tile unless completed, plus the photos of a valid remark. For example, 3 photos
      // give 4 items when not completed and 3 when completed. A null or invalid remark gives 1 or
      // 0.
      int count = this.completed ? 0 : 1;
      Remark currentRemark = this.remark;
      if (currentRemark != null && currentRemark.isValid()) {
         RealmList<Photo> photos = currentRemark.getPhotos();
         int size;
         if (photos != null) {
            size = photos.size();
         } else {
            size = 0;
         }

         count += size;
      }

      return count;
   }

   @Override
   public int getItemViewType(int position) {
      // Only position 0 of a list that is not completed is the add tile. Every other position is a
      // photo.
      int viewType = TYPE_PHOTO;
      if (!this.completed) {
         if (position == 0) {
            viewType = TYPE_ADD;
         }
      }

      return viewType;
   }

   @SuppressWarnings("unchecked")
   public final Function1<Remark, Unit> getOnAddClickListener() {
      // The stored listener has a wildcard type, and the unchecked cast returns it in the exact
      // form the view exposes.
      return (Function1<Remark, Unit>) this.onAddClickListener;
   }

   @SuppressWarnings("unchecked")
   public final Function2<Remark, Photo, Unit> getOnPhotoClickListener() {
      return (Function2<Remark, Photo, Unit>) this.onPhotoClickListener;
   }

   public final Remark getRemark() {
      return this.remark;
   }

   public final boolean isCompleted() {
      return this.completed;
   }

   @Override
   public void onBindViewHolder(PhotoSelectionAdapter.PhotoSelectionViewHolder holder, final int position) {
      int viewType = this.getItemViewType(position);
      if (viewType == TYPE_PHOTO) {
         final View itemView = holder.itemView;
         if (itemView != null) {
            // A default Realm instance stays open while the photo is read and drawn, and is closed
            // afterwards.
            Realm bindRealm = Realm.getDefaultInstance();
            if (bindRealm != null) {
               Remark currentRemark = this.remark;
               if (currentRemark != null && currentRemark.isValid()) {
                  final Photo photo;
                  if (this.completed) {
                     // Same index mapping as getItemCount: a completed list has no add tile before
                     // the photos.
                     photo = currentRemark.getPhotos().get(position);
                  } else {
                     photo = currentRemark.getPhotos().get(position - 1);
                  }

                  if (photo != null && photo.isValid()) {
                     int size = this.context.getResources().getDimensionPixelSize(this.large ? R.dimen.photo_selection_size_large : R.dimen.photo_selection_size);
                     ImageView photoImage = itemView.findViewById(ViewIds.photoSelectionImage);
                     // The image is requested at the tile size in both dimensions, matching the
                     // square rows.
                     photo.display(photoImage, size, size, 25);
                     ImageView invalidIndicator = itemView.findViewById(ViewIds.photoInvalidIndicator);
                     // The indicator is visible only when the photo reports isInvalid.
                     invalidIndicator.setVisibility(photo.isInvalid() ? View.VISIBLE : View.GONE);
                  }
               }
               bindRealm.close();
            }

            if (this.completed) {
               // Clears any long-press listener left on a recycled view, so completed photos
               // cannot be deleted.
               itemView.setOnLongClickListener(null);
            } else {
               itemView.setOnLongClickListener(new View.OnLongClickListener() {
                  @Override
                  public final boolean onLongClick(View view) {
                     // Captures the position from this bind, so deletion uses the index this view
                     // was last bound at.
                     return PhotoSelectionAdapter.this.showDeleteDialog(position);
                  }
               });
            }

            // The photo is looked up again at click time from the current remark and completed
            // flag, not from the values seen at bind time.
            itemView.setOnClickListener(new View.OnClickListener() {
               @Override
               public final void onClick(View view) {
                  Remark clickedRemark = PhotoSelectionAdapter.this.getRemark();
                  if (clickedRemark != null && clickedRemark.isValid()) {
                     Photo clickedPhoto;
                     if (PhotoSelectionAdapter.this.isCompleted()) {
                        clickedPhoto = clickedRemark.getPhotos().get(position);
                     } else {
                        clickedPhoto = clickedRemark.getPhotos().get(position - 1);
                     }

                     if (clickedPhoto != null && clickedPhoto.isValid()) {
                        Function2<Remark, Photo, Unit> listener = PhotoSelectionAdapter.this.getOnPhotoClickListener();
                        if (listener != null) {
                           listener.invoke(clickedRemark, clickedPhoto);
                        }
                     }
                  }

               }
            });
         }
      } else if (viewType == TYPE_ADD) {
         View itemView = holder.itemView;
         if (itemView != null) {
            // The add tile passes only the remark to its listener, and only when the remark is set
            // and valid.
            itemView.setOnClickListener(new View.OnClickListener() {
               @Override
               public final void onClick(View view) {
                  Remark clickedRemark = PhotoSelectionAdapter.this.getRemark();
                  if (clickedRemark != null && clickedRemark.isValid()) {
                     Function1<Remark, Unit> listener = PhotoSelectionAdapter.this.getOnAddClickListener();
                     if (listener != null) {
                        listener.invoke(clickedRemark);
                     }
                  }

               }
            });
         }
      }

   }

   @Override
   public PhotoSelectionAdapter.PhotoSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Photo rows and add rows use separate layouts. Any view type other than TYPE_PHOTO gets the
      // add layout.
      if (viewType == TYPE_PHOTO) {
         View view = LayoutInflater.from(this.context).inflate(R.layout.row_photo_selection_photo, parent, false);
         // In large mode the row becomes a square of the large size and its images get the
         // smallest margin. Otherwise the layout's own sizes are kept.
         if (this.large) {
            int size = this.context.getResources().getDimensionPixelSize(R.dimen.photo_selection_size_large);
            view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            int margin = this.context.getResources().getDimensionPixelSize(R.dimen.smallest_margin);
            ImageView photoImage = view.findViewById(ViewIds.photoSelectionImage);
            KeyboardUtils.setMargin(photoImage, margin);
            ImageView invalidIndicator = view.findViewById(ViewIds.photoInvalidIndicator);
            KeyboardUtils.setMargin(invalidIndicator, margin);
         }

         return new PhotoSelectionAdapter.PhotoSelectionViewHolder(view);
      } else {
         View view = LayoutInflater.from(this.context).inflate(R.layout.row_photo_selection_add, parent, false);
         if (this.large) {
            int size = this.context.getResources().getDimensionPixelSize(R.dimen.photo_selection_size_large);
            view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            int margin = this.context.getResources().getDimensionPixelSize(R.dimen.smallest_margin);
            ImageView addImage = view.findViewById(ViewIds.photoAddImage);
            KeyboardUtils.setMargin(addImage, margin);
         }

         return new PhotoSelectionAdapter.PhotoSelectionViewHolder(view);
      }
   }

   /**
    * Does not call notifyDataSetChanged. The item count and index mapping only take effect when
    * the list is next rebound.
    */
   public final void setCompleted(boolean completed) {
      this.completed = completed;
   }

   public final void setOnAddClickListener(Function1<? super Remark, Unit> listener) {
      this.onAddClickListener = listener;
   }

   public final void setOnPhotoClickListener(Function2<? super Remark, ? super Photo, Unit> listener) {
      this.onPhotoClickListener = listener;
   }

   public final void setRemark(Remark newRemark) {
      Remark previousRemark = this.remark;
      // The listener is removed before the field is overwritten, because after that the previous
      // remark is no longer reachable from this adapter.
      if (previousRemark != null) {
         RealmList<Photo> previousPhotos = previousRemark.getPhotos();
         if (previousPhotos != null) {
            previousPhotos.removeChangeListener(new ChangeListenerWrapper<>(this.changeListener));
         }
      }

      this.remark = newRemark;
      // An invalid new remark is still stored but gets no listener, and getItemCount treats it as
      // having no photos.
      if (newRemark != null && newRemark.isValid()) {
         RealmList<Photo> photos = newRemark.getPhotos();
         photos.addChangeListener(new ChangeListenerWrapper<>(this.changeListener));
      }

      // Rebinds all rows at once for the new remark.
      this.notifyDataSetChanged();
   }

   /**
    * Plain holder: each bind looks up the child views by id on itemView.
    */
   public static final class PhotoSelectionViewHolder extends RecyclerView.ViewHolder {
      public PhotoSelectionViewHolder(View itemView) {
         super(itemView);
      }
   }
}
