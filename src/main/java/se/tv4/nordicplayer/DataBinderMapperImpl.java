/*
 * Turns a layout resource id and an inflated view into a data-binding object for three layouts:
 * ads display, player view and player view texture. A lookup first narrows the resource id to a
 * local constant from 1 to 3. The view's tag must then be the matching string "layout/<name>_0"
 * before the binding class is built. `getLayoutId` goes the other way, from tag string to resource
 * id. Ids not handled here give null or 0, and the base adapters mapper is listed as a dependency.
 */
package se.tv4.nordicplayer;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.tv4.nordicplayer.databinding.AdsDisplayBindingImpl;
import se.tv4.nordicplayer.databinding.PlayerViewBindingImpl;
import se.tv4.nordicplayer.databinding.PlayerViewTextureBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ADSDISPLAY = 1;

  private static final int LAYOUT_PLAYERVIEW = 2;

  private static final int LAYOUT_PLAYERVIEWTEXTURE = 3;

  /**
   * SparseIntArray.get returns 0 for a missing key, so the local constants start at 1 and 0 means
   * the layout is not handled here.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);
  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(se.tv4.nordicplayer.R.layout.ads_display, LAYOUT_ADSDISPLAY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(se.tv4.nordicplayer.R.layout.player_view, LAYOUT_PLAYERVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(se.tv4.nordicplayer.R.layout.player_view_texture, LAYOUT_PLAYERVIEWTEXTURE);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Resource ids not in the lookup fall through to the final return null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A view with no tag at all fails with RuntimeException before any layout case is checked.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ADSDISPLAY: {
          // The tag must equal the string exactly. Any other tag throws IllegalArgumentException,
          // and the message includes the tag that was received.
          if ("layout/ads_display_0".equals(tag)) {
            return new AdsDisplayBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for ads_display is invalid. Received: " + tag);
        }
        case  LAYOUT_PLAYERVIEW: {
          if ("layout/player_view_0".equals(tag)) {
            return new PlayerViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for player_view is invalid. Received: " + tag);
        }
        case  LAYOUT_PLAYERVIEWTEXTURE: {
          if ("layout/player_view_texture_0".equals(tag)) {
            return new PlayerViewTextureBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for player_view_texture is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Returns early so that a null or empty array never reaches the views[0] access below.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // The HashMap gives null for an unknown tag, which becomes 0. For example,
    // "layout/player_view_0" gives R.layout.player_view.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for any id other than 0.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Adds the base adapters mapper as the single dependency.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * Its single entry, 0 to "_all", matches BR._all.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/ads_display_0", se.tv4.nordicplayer.R.layout.ads_display);
      sKeys.put("layout/player_view_0", se.tv4.nordicplayer.R.layout.player_view);
      sKeys.put("layout/player_view_texture_0", se.tv4.nordicplayer.R.layout.player_view_texture);
    }
  }
}
