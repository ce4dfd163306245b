package com.motorola.tasks;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
* List item that shows all the folder tag data.
*/
public class FolderTagListItem extends RelativeLayout {

   private static  final String TAG ="FolderTagListItem";
   /**
    * Static, so the color is read from resources once and shared by every item.
    */
   private static Integer sDropAvailableBgColor;
   private TextView mLabelName;
   private TextView mLabelCount;

   public long mTagId;
   private Drawable mBackground;

   public FolderTagListItem(Context context) {
      super(context);
   }

   public FolderTagListItem(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public FolderTagListItem(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   @Override
   protected void onFinishInflate() {
      super.onFinishInflate();
      // The inflated background is kept so it can be restored when a drag ends.
      mBackground = getBackground();
      if (sDropAvailableBgColor == null)
         sDropAvailableBgColor = getResources().getColor(R.color.foldertag_drop_available_bg_color);
      mLabelName = (TextView)findViewById(R.id.tag_item_name);
      mLabelCount = (TextView)findViewById(R.id.tag_item_count);
   }



   /**
    * Returns whether this item is a drop target.
    * @return true, if is drop target
    */
   public boolean isDropTarget() {
      TagInformation tagInfo = getTagInformation();
      // Untagged items are never drop targets.
      return tagInfo != null && !tagInfo.checkUntagged();
   }


   public void bindTagInformation(TagInformation tag) {
      // The tag information is stored as the view tag, so any other setTag call would replace what
      // getTagInformation returns.
      setTag(tag);
   }


   /**
    * Returns the tagInformation associated with the list item.
    *
    * @return The tagInformation associated with the list item.
    */
   public TagInformation getTagInformation() {
      return (TagInformation) getTag();
   }

   /**
    * Sets the drop target background.
    *
    * @param dragInProgress Is an item currently being dragged?
    */
   public void setDropTargetBackground(boolean dragInProgress) {
      // During a drag only drop targets are recolored. Other items keep their current background.
      if (dragInProgress) {
         if (isDropTarget()) {
            setBackgroundColor(sDropAvailableBgColor);
         }
      } else {
         setBackgroundDrawable(mBackground);
      }
   }

}
