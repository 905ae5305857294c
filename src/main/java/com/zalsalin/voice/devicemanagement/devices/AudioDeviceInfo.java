/*
 * Describes an audio device in mutable, app-level form: a name, a type code, input and output ids,
 * an active flag, optional microphone and playback channel layouts, vendor and product ids, and
 * the platform device objects behind it. Fields are filled through chained setters that each
 * return this, and copy builds a new instance through those same setters. equals and hashCode
 * cover every field except the two platform device objects. typeToString turns type codes into
 * readable labels for dump and toString.
 */
package com.zalsalin.voice.devicemanagement.devices;

import android.support.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.utils.Copyable;
import com.zalsalin.voice.devicemanagement.utils.Utils;

import java.util.Objects;

public final class AudioDeviceInfo implements Copyable<AudioDeviceInfo> {
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_BUILTIN_EARPIECE = 1;
	public static final int TYPE_BUILTIN_SPEAKER = 2;
	public static final int TYPE_WIRED_HEADSET = 3;
	public static final int TYPE_WIRED_HEADPHONES = 4;
	public static final int TYPE_BLUETOOTH_SCO = 7;
	public static final int TYPE_USB_DEVICE = 11;


	/**
	 * Unset until setName is called. copy, equals and hashCode need it set: copy passes it back
	 * through setName, which rejects null, and the other two call methods on it.
	 */
	@NonNull
	private String mName;
	private int mType;
	/**
	 * The input, output, vendor and product ids all stay 0 until set.
	 */
	private int mInputId = 0;
	private int mOutputId = 0;
	private boolean mIsActive = false;
	private ChannelLayout mInputChannelLayout = null;  // Microphone
	private ChannelLayout mOutputChannelLayout = null; // Playback
	private int mVendorId = 0;
	private int mProductId = 0;
	/**
	 * Platform device objects, possibly null; they appear in dump and toString but take no part in
	 * equals or hashCode.
	 */
	private android.media.AudioDeviceInfo mInputDevice;
	private android.media.AudioDeviceInfo mOutputDevice;

	@Override
	public AudioDeviceInfo copy() {
		return new AudioDeviceInfo()
				.setName(mName)
				.setType(mType)
				.setInputId(mInputId)
				.setOutputId(mOutputId)
				.setIsActive(mIsActive)
				.setInputChannelLayout(mInputChannelLayout)
				.setOutputChannelLayout(mOutputChannelLayout)
				.setVendorId(mVendorId)
				.setProductId(mProductId)
				.setInputDevice(mInputDevice)
				.setOutputDevice(mOutputDevice);
	}

	@NonNull
    public String name() {
		return mName;
	}

	public int type() {
		return mType;
	}

	public int inputId() {
		return mInputId;
	}

	public int outputId() {
		return mOutputId;
	}

	public boolean isActive() {
		return mIsActive;
	}

	public ChannelLayout inputChannelLayout() {
		return mInputChannelLayout;
	}

	public ChannelLayout outputChannelLayout() {
		return mOutputChannelLayout;
	}

	public int vendorId() {
		return mVendorId;
	}

	public int productId() {
		return mProductId;
	}

	public AudioDeviceInfo setName(@NonNull String name) {
		this.mName = Objects.requireNonNull(name);
		return this;
	}

	public AudioDeviceInfo setType(int type) {
		this.mType = type;
		return this;
	}

	public AudioDeviceInfo setInputId(int inputId) {
		this.mInputId = inputId;
		return this;
	}

	public AudioDeviceInfo setOutputId(int outputId) {
		this.mOutputId = outputId;
		return this;
	}

	public AudioDeviceInfo setIsActive(boolean isActive) {
		this.mIsActive = isActive;
		return this;
	}

	public AudioDeviceInfo setInputChannelLayout(ChannelLayout inputChannelLayout) {
		this.mInputChannelLayout = inputChannelLayout;
		return this;
	}

	public AudioDeviceInfo setOutputChannelLayout(ChannelLayout outputChannelLayout) {
		this.mOutputChannelLayout = outputChannelLayout;
		return this;
	}

	public AudioDeviceInfo setVendorId(int vendorId) {
		this.mVendorId = vendorId;
		return this;
	}

	public AudioDeviceInfo setProductId(int productId) {
		this.mProductId = productId;
		return this;
	}

	public AudioDeviceInfo setInputDevice(android.media.AudioDeviceInfo inputDevice) {
		this.mInputDevice = inputDevice;
		return this;
	}

	public AudioDeviceInfo setOutputDevice(android.media.AudioDeviceInfo outputDevice) {
		this.mOutputDevice = outputDevice;
		return this;
	}

	public
	boolean isTypeUnknown() {
		return mType == TYPE_UNKNOWN;
	}

	public
	boolean isTypeBuiltinEarpiece() {
		return mType == TYPE_BUILTIN_EARPIECE;
	}

	public
	boolean isTypeBuiltinSpeaker() {
		return mType == TYPE_BUILTIN_SPEAKER;
	}

	public
	boolean isTypeWiredHeadset() {
		return mType == TYPE_WIRED_HEADSET;
	}

	public
	boolean isTypeWiredHeadphones() {
		return mType == TYPE_WIRED_HEADPHONES;
	}

	public
	boolean isTypeBluetoothSco() {
		return mType == TYPE_BLUETOOTH_SCO;
	}

	public
	boolean isTypeUsbDevice() {
		return mType == TYPE_USB_DEVICE;
	}

	@Override
	public
	boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof AudioDeviceInfo))
			return false;

		AudioDeviceInfo that = (AudioDeviceInfo) o;

		if (!mName.equals(that.mName))
			return false;
		if (mType != that.mType)
			return false;
		if (mInputId != that.mInputId)
			return false;
		if (mOutputId != that.mOutputId)
			return false;
		if (mIsActive != that.mIsActive)
			return false;
		if (!Objects.equals(mInputChannelLayout, that.mInputChannelLayout))
			return false;
		if (!Objects.equals(mOutputChannelLayout, that.mOutputChannelLayout))
			return false;
		if (mVendorId != that.mVendorId)
			return false;
		return mProductId == that.mProductId;
	}

	@Override
	public
	int hashCode() {
		// Combines the same fields as equals, starting at 17 and multiplying by 31 before each
		// addition, so equal instances hash alike; int overflow simply wraps.
		int result = 17;

		result = 31 * result + mName.hashCode();
		result = 31 * result + mType;
		result = 31 * result + mInputId;
		result = 31 * result + mOutputId;
		result = 31 * result + (mIsActive ? 1 : 0);
		result = 31 * result + Objects.hashCode(mInputChannelLayout);
		result = 31 * result + Objects.hashCode(mOutputChannelLayout);
		result = 31 * result + mVendorId;
		result = 31 * result + mProductId;

		return result;
	}

	public
	String dump(String prefix, String indentation) {
		// Writes one prefixed line per field, with the type rendered through typeToString and
		// platform devices through Utils.printAudioDeviceInfo; indentation is unused.
		StringBuilder s = new StringBuilder();

		s.append(prefix).append("mName=").append(mName).append('\n');
		s.append(prefix).append("mType=").append(typeToString(mType)).append('\n');
		s.append(prefix).append("mInputId=").append(mInputId).append('\n');
		s.append(prefix).append("mOutputId=").append(mOutputId).append('\n');
		s.append(prefix).append("mIsActive=").append(mIsActive).append('\n');
		s.append(prefix).append("mInputChannelLayout=").append(mInputChannelLayout).append('\n');
		s.append(prefix).append("mOutputChannelLayout=").append(mOutputChannelLayout).append('\n');
		s.append(prefix).append("mVendorId=").append(mVendorId).append('\n');
		s.append(prefix).append("mProductId=").append(mProductId).append('\n');
		s.append(prefix).append("mInputDevice=").append(Utils.printAudioDeviceInfo(mInputDevice)).append('\n');
		s.append(prefix).append("mOutputDevice=").append(Utils.printAudioDeviceInfo(mOutputDevice)).append('\n');

		return s.toString();
	}

	@Override
	public
	String toString() {
		return "AudioDeviceInfo{" +
				"mName='" + mName + '\'' + ", " +
				"mType=" + typeToString(mType) + ", " +
				"mInputId=" + mInputId + ", " +
				"mOutputId=" + mOutputId + ", " +
				"mIsActive=" + mIsActive + ", " +
				"mInputChannelLayout=" + mInputChannelLayout + ", " +
				"mOutputChannelLayout=" + mOutputChannelLayout + ", " +
				"mVendorId=" + mVendorId + ", " +
				"mProductId=" + mProductId + ", " +
				"mInputDevice=" + Utils.printAudioDeviceInfo(mInputDevice) + ", " +
				"mOutputDevice=" + Utils.printAudioDeviceInfo(mOutputDevice) +
				'}';
	}

	public static
	String typeToString(int type) {
		// Known codes render as name plus number, so 11 gives "TYPE_USB_DEVICE(11)"; any other
		// code, such as 5, gives "Undefined(5)".
		switch (type) {
			case TYPE_UNKNOWN:
				return "TYPE_UNKNOWN(" + TYPE_UNKNOWN + ")";
			case TYPE_BUILTIN_EARPIECE:
				return "TYPE_BUILTIN_EARPIECE(" + TYPE_BUILTIN_EARPIECE + ")";
			case TYPE_BUILTIN_SPEAKER:
				return "TYPE_BUILTIN_SPEAKER(" + TYPE_BUILTIN_SPEAKER + ")";
			case TYPE_WIRED_HEADSET:
				return "TYPE_WIRED_HEADSET(" + TYPE_WIRED_HEADSET + ")";
			case TYPE_WIRED_HEADPHONES:
				return "TYPE_WIRED_HEADPHONES(" + TYPE_WIRED_HEADPHONES + ")";
			case TYPE_BLUETOOTH_SCO:
				return "TYPE_BLUETOOTH_SCO(" + TYPE_BLUETOOTH_SCO + ")";
			case TYPE_USB_DEVICE:
				return "TYPE_USB_DEVICE(" + TYPE_USB_DEVICE + ")";
			default:
				return "Undefined(" + type + ")";
		}
	}

	public static final
	class ChannelLayout implements Copyable<ChannelLayout> {
		private int mChannelNumber = 0;
		private int mChannelMask = 0;

		public
		ChannelLayout(int channelNum, int channelMask) {
			this.mChannelNumber = channelNum;
			this.mChannelMask = channelMask;
		}

		public
		ChannelLayout(ChannelLayout newChannelLayout) {
			// Copies the other layout's two values; a null argument throws NullPointerException
			// here.
			this.mChannelNumber = newChannelLayout.mChannelNumber;
			this.mChannelMask = newChannelLayout.mChannelMask;
		}

		public
		ChannelLayout() {}

		@Override
		public
		ChannelLayout copy() {
			return new ChannelLayout(mChannelNumber, mChannelMask);
		}

		@Override
		public
		boolean equals(Object o) {
			if (o == this)
				return true;
			if (!(o instanceof ChannelLayout))
				return false;

			ChannelLayout that = (ChannelLayout) o;

			if (mChannelNumber != that.mChannelNumber)
				return false;
			if (mChannelMask != that.mChannelMask)
				return false;

			return true;
		}

		@Override
		public
		int hashCode() {
			// Mixes in the mask first, then the count: mask 3 and count 2 give (17*31 + 3)*31 + 2
			// = 16432.
			int result = 17;

			result = 31 * result + mChannelMask;
			result = 31 * result + mChannelNumber;

			return result;
		}

		@Override
		public
		String toString() {
			return "ChannelLayout{" +
					"mChannelNumber='" + mChannelNumber +
					", mChannelMask=" + mChannelMask +
					'}';
		}
	}
}
