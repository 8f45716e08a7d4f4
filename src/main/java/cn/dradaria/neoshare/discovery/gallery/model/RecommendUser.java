/*
 * Holds a recommended user's profile and some of their popular posts. fromJson builds it from a
 * server JSON object, and the Parcel constructor rebuilds it when it is passed between Android
 * components. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them. After construction only relation and the fan count change, and the fan count is kept at
 * zero or above.
 */
package cn.dradaria.neoshare.discovery.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendUser
  implements Parcelable
{
  /**
   * The platform uses this to rebuild instances from a Parcel. newArray only allocates an array,
   * with every slot null.
   */
  public static final Parcelable.Creator<RecommendUser> CREATOR = new Parcelable.Creator()
  {
    @Override
    public final RecommendUser createFromParcel(Parcel parcel)
    {
      return new RecommendUser(parcel);
    }

    @Override
    public final RecommendUser[] newArray(int size)
    {
      return new RecommendUser[size];
    }
  };
  private String avatar;
  private int fansCount;
  private List<GalleryImage> hotPosts;
  private String id;
  private int isVerified;
  private String nickname;
  private String relation;
  private String signature;
  private String title;

  /**
   * The opt getters turn missing string keys into empty strings and missing numbers into 0, so a
   * JSONException can arise only while reading the hot_posts entries.
   */
  public static RecommendUser fromJson(JSONObject json)
    throws JSONException
  {
    RecommendUser user = new RecommendUser();
    user.id = json.optString("id");
    user.nickname = json.optString("nickname");
    user.avatar = json.optString("avatar");
    user.title = json.optString("title");
    user.isVerified = json.optInt("is_v");
    user.signature = json.optString("signature");
    user.relation = json.optString("relation");
    user.fansCount = json.optInt("fans_count");
    // hotPosts stays null when the array is absent or empty, so callers of getHotPosts must allow
    // null for users built from JSON.
    JSONArray array = json.optJSONArray("hot_posts");
    if ((array != null) && (array.length() > 0))
    {
      List<GalleryImage> list = new ArrayList<>();
      int length = array.length();
      int i = 0;
      while (i < length)
      {
        list.add(GalleryImage.fromJson(array.getJSONObject(i)));
        i += 1;
      }
      user.hotPosts = list;
    }
    return user;
  }

  public RecommendUser()
  {
  }

  /**
   * Reads in the same order writeToParcel writes. Changing either side alone shifts every later
   * field.
   */
  protected RecommendUser(Parcel parcel)
  {
    this.id = parcel.readString();
    this.nickname = parcel.readString();
    this.avatar = parcel.readString();
    this.title = parcel.readString();
    this.isVerified = parcel.readInt();
    this.signature = parcel.readString();
    this.relation = parcel.readString();
    this.fansCount = parcel.readInt();
    // The list exists before readList fills it, so an unparcelled user always has a non-null,
    // possibly empty hotPosts, even when the sender's was null.
    this.hotPosts = new ArrayList<>();
    parcel.readList(this.hotPosts, GalleryImage.class.getClassLoader());
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  public final String getAvatar()
  {
    return this.avatar;
  }

  public final int getFansCount()
  {
    return this.fansCount;
  }

  public final List<GalleryImage> getHotPosts()
  {
    return this.hotPosts;
  }

  public final String getId()
  {
    return this.id;
  }

  public final int getIsVerified()
  {
    return this.isVerified;
  }

  public final String getNickname()
  {
    return this.nickname;
  }

  public final String getRelation()
  {
    return this.relation;
  }

  public final void setRelation(String relation)
  {
    this.relation = relation;
  }

  public final String getSignature()
  {
    return this.signature;
  }

  /**
   * Adds or removes one fan and floors the result at 0, so a count of 0 that is decreased stays 0.
   */
  public final int updateFansCount(boolean increase)
  {
    if (increase)
      this.fansCount++;
    else
      this.fansCount--;
    if (this.fansCount < 0)
      this.fansCount = 0;
    return this.fansCount;
  }

  // a state of 0 removes one fan, any other state adds one
  public final int updateFansCountForState(int state)
  {
    if (state == 0)
      this.fansCount--;
    else
      this.fansCount++;
    // A decrement from 0 would give -1, which is reset to 0 here, the same floor updateFansCount
    // applies.
    if (this.fansCount < 0)
      this.fansCount = 0;
    return this.fansCount;
  }

  @Override
  public String toString()
  {
    return "RecommendUser{id='" + this.id + '\'' + ", nickName='" + this.nickname + '\'' + ", avatar='" + this.avatar + '\'' + ", title='" + this.title + '\'' + ", isV='" + this.isVerified + '\'' + ", signature='" + this.signature + '\'' + ", relation='" + this.relation + '\'' + ", fansCount='" + this.fansCount + '\'' + ", hotPosts=" + this.hotPosts + '}';
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeString(this.id);
    parcel.writeString(this.nickname);
    parcel.writeString(this.avatar);
    parcel.writeString(this.title);
    parcel.writeInt(this.isVerified);
    parcel.writeString(this.signature);
    parcel.writeString(this.relation);
    parcel.writeInt(this.fansCount);
    // Written last, to match the readList call that ends the Parcel constructor.
    parcel.writeList(this.hotPosts);
  }
}
