package cn.dradaria.neoshare.profile.model.dailybonus;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The daily sign-in state: whether the user has signed today, the experience it earned and the
 * continuous-sign task, and the object recommended on the sign-in dialog.
 */
public class DailyBonusCheckDoneModel implements Parcelable {

    public boolean isSign;
    public boolean signed;
    public String recommendName;
    public String recommendCover;
    public String coverUrl;
    public String slogan;
    public int recommendObjectId;
    public int recommendObjectType;
    public int recommendShowType;
    public int continuitySignDays;
    public int continuityLoginDays;
    public int todayExperience;
    public int continuitySignTask;
    public int continuitySignTaskExperience;
    public int expectExperience;
    public int currentTime;
    public int durationType;
    public int continuityDays;
    public int signReward;
    public int continuityTaskId;
    public int continuityReward;
    public int signTime;
    public int objectId;
    public int objectType;

    public DailyBonusCheckDoneModel() {
    }

    protected DailyBonusCheckDoneModel(Parcel in) {
        isSign = in.readInt() == 1;
        signed = in.readInt() == 1;
        recommendName = in.readString();
        recommendCover = in.readString();
        coverUrl = in.readString();
        slogan = in.readString();
        recommendObjectId = in.readInt();
        recommendObjectType = in.readInt();
        recommendShowType = in.readInt();
        continuitySignDays = in.readInt();
        continuityLoginDays = in.readInt();
        todayExperience = in.readInt();
        continuitySignTask = in.readInt();
        continuitySignTaskExperience = in.readInt();
        expectExperience = in.readInt();
        currentTime = in.readInt();
        durationType = in.readInt();
        continuityDays = in.readInt();
        signReward = in.readInt();
        continuityTaskId = in.readInt();
        continuityReward = in.readInt();
        signTime = in.readInt();
        objectId = in.readInt();
        objectType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isSign ? 1 : 0);
        dest.writeInt(signed ? 1 : 0);
        dest.writeString(recommendName);
        dest.writeString(recommendCover);
        dest.writeString(coverUrl);
        dest.writeString(slogan);
        dest.writeInt(recommendObjectId);
        dest.writeInt(recommendObjectType);
        dest.writeInt(recommendShowType);
        dest.writeInt(continuitySignDays);
        dest.writeInt(continuityLoginDays);
        dest.writeInt(todayExperience);
        dest.writeInt(continuitySignTask);
        dest.writeInt(continuitySignTaskExperience);
        dest.writeInt(expectExperience);
        dest.writeInt(currentTime);
        dest.writeInt(durationType);
        dest.writeInt(continuityDays);
        dest.writeInt(signReward);
        dest.writeInt(continuityTaskId);
        dest.writeInt(continuityReward);
        dest.writeInt(signTime);
        dest.writeInt(objectId);
        dest.writeInt(objectType);
    }

    public static final Parcelable.Creator<DailyBonusCheckDoneModel> CREATOR = new Parcelable.Creator<DailyBonusCheckDoneModel>() {
        @Override
        public DailyBonusCheckDoneModel createFromParcel(Parcel in) {
            return new DailyBonusCheckDoneModel(in);
        }

        @Override
        public DailyBonusCheckDoneModel[] newArray(int size) {
            return new DailyBonusCheckDoneModel[size];
        }
    };
}
