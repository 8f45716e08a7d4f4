package cn.dradaria.neoshare.profile.model.dailybonus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * The daily sign-in state from the server: whether the user has signed today, the recommended
 * object that the sign-in dialog shows, and the experience that signing gives. Two models with
 * the same values are equal, so the dialog is not shown twice for one state.
 */
public class DailyBonusCheckDoneModel implements Parcelable {
    public boolean isSign;
    public String recommendName;
    public String recommendCover;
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

    public DailyBonusCheckDoneModel() {
    }

    protected DailyBonusCheckDoneModel(Parcel in) {
        isSign = in.readInt() != 0;
        recommendName = in.readString();
        recommendCover = in.readString();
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
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isSign ? 1 : 0);
        dest.writeString(recommendName);
        dest.writeString(recommendCover);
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
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private Object[] values() {
        return new Object[] {isSign, recommendName, recommendCover, recommendObjectId, recommendObjectType, recommendShowType, continuitySignDays, continuityLoginDays, todayExperience, continuitySignTask, continuitySignTaskExperience, expectExperience, currentTime};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DailyBonusCheckDoneModel
                && Arrays.equals(values(), ((DailyBonusCheckDoneModel) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    @Override
    public String toString() {
        return "DailyBonusCheckDoneModel" + Arrays.toString(values());
    }

    public static final Creator<DailyBonusCheckDoneModel> CREATOR = new Creator<DailyBonusCheckDoneModel>() {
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
