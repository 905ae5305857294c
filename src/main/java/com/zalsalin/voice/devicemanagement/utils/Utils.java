package com.zalsalin.voice.devicemanagement.utils;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Static collection helpers. A null iterable or array is treated as empty, but a null predicate or
 * action always throws.
 */
public final class Utils {
  private Utils() {}

  /**
   * Copies elements which fulfill a {@link Predicate} into {@code destination} from a {@link Collection}.
   *
   * @param source      an {@link Iterable}. If it is null, nothing is copied.
   * @param destination a {@link Collection}. If it is null, nothing is copied.
   * @param predicate   a {@link Predicate}
   * @param <T>         a type of elements in {@link Collection}.
   * @return true if at least one element was copied. false otherwise.
   */
  public static <T> boolean copyIf(@Nullable Iterable<T> source, @Nullable Collection<T> destination,
                                   @NonNull Predicate<T> predicate) {
    Objects.requireNonNull(predicate);
    // A null source or destination copies nothing and returns false. The predicate is still
    // checked first.
    if (source == null || destination == null) {
      return false;
    }

    boolean copied = false;
    for (T v : source) {
      if (predicate.test(v)) {
        // Every match is added in iteration order, duplicates included.
        copied = true;
        destination.add(v);
      }
    }
    return copied;
  }

  /**
   * Tells whether or not elements of {@link Collection} include an element which fulfills a {@link Predicate}.
   *
   * @param iterable  an {@link Iterable}
   * @param predicate a {@link Predicate}
   * @param <T>       a type of elements in {@link Collection}.
   * @return true if a {@link Collection} includes an element which fulfills a {@code predicate}. false otherwise.
   */
  public static <T> boolean contain(@Nullable Iterable<T> iterable, @NonNull Predicate<T> predicate) {
    Objects.requireNonNull(predicate);
    if (iterable == null) {
      return false;
    }
    for (T v : iterable) {
      if (predicate.test(v)) {
        return true; // exit from iterator
      }
    }
    return false;
  }

  /**
   * Returns the number of elements which fulfill a {@link Predicate} in {@link Collection}.
   *
   * @param iterable  an {@link Iterable}
   * @param predicate a {@link Predicate}
   * @param <T>       a type of elements in {@link Collection}
   * @return the number of elements matched. 0 if none.
   */
  public static <T> int count(@Nullable Iterable<T> iterable, @NonNull Predicate<T> predicate) {
    Objects.requireNonNull(predicate);
    if (iterable == null) {
      return 0;
    }
    int c = 0;
    for (T v : iterable) {
      // Each element is tested once. For example, 3 matches out of 5 elements give 3.
      c += predicate.test(v) ? 1 : 0;
    }
    return c;
  }

    /*
      Collection operations.
     */

  /**
   * Iterates {@code action} on each element in an {@link Iterable}.
   *
   * @param iterable an {@link Iterable}. If it is null, nothing is done.
   * @param action   an {@link Action}
   * @param <T>      a type of elements in an {@link Iterable}
   */
  public static <T> void forEach(@Nullable Iterable<T> iterable, @NonNull Action<T> action) {
    Objects.requireNonNull(action);
    if (iterable == null) {
      return;
    }

    // For most standard collections, the action must not add to or remove from the iterable being
    // walked, or iteration may throw ConcurrentModificationException.
    for (T t : iterable) {
      action.call(t);
    }
  }

  /**
   * Iterates {@code action} on each element in an {@link T[]}.
   *
   * @param array  an {@link T[]}. If it is null, nothing is done.
   * @param action an {@link Action}
   * @param <T>    a type of elements in an {@link T[]}
   */
  public static <T> void forEach(@Nullable T[] array, @NonNull Action<T> action) {
    Objects.requireNonNull(action);
    if (array == null) {
      return;
    }

    for (T t : array) {
      action.call(t);
    }
  }

  /**
   * Iterates {@code action} for eah elements in an {@link Iterable} if elements fulfill a {@link
   * Predicate}.
   *
   * @param iterable  an {@link Iterable}. If it is null, nothing is done.
   * @param predicate a {@link Predicate}
   * @param action    an {@link Action}
   * @param <T>       a type of elements in an {@link Iterable}
   * @return true if an {@code action} was done at least one element. false otherwise.
   */
  public static <T> boolean forEachIf(@Nullable Iterable<T> iterable, @NonNull Predicate<T> predicate,
                                      @NonNull Action<T> action) {
    Objects.requireNonNull(predicate);
    Objects.requireNonNull(action);
    if (iterable == null) {
      return false;
    }

    boolean processed = false;
    // Unlike doForFirst, the action runs for every match, not just the first.
    for (T referral : iterable) {
      if (predicate.test(referral)) {
        action.call(referral);
        processed = true;
      }
    }
    return processed;
  }

  /**
   * Returns the first occurrence as {@link T} in {@link Iterable} based on a filter condition trough
   * {@code predicate}. If not found null is returned.
   *
   * @param iterable  an {@link Iterable}. If null is passed, null is returned.
   * @param predicate a {@link Predicate}
   * @param <T>       a type of elements in an {@link Iterable}.
   * @return the first occurrence as T, or null
   */
  @Nullable
  public static <T> T findFirst(@Nullable Iterable<T> iterable, @NonNull Predicate<T> predicate) {
    Objects.requireNonNull(predicate);
    if (iterable == null) {
      return null;
    }
    for (T variable : iterable) {
      if (predicate.test(variable)) {
        return variable;
      }
    }
    return null;
  }

  @Nullable
  public static <T> T findFirst(@Nullable T[] iterable, @NonNull Predicate<T> predicate) {
    Objects.requireNonNull(predicate);
    if (iterable == null) {
      return null;
    }
    for (T variable : iterable) {
      if (predicate.test(variable)) {
        return variable;
      }
    }
    return null;
  }

  /**
   * Returns the last occurrence as {@link T} in {@link Iterable} based on a filter condition trough
   * {@code predicate}. If not found null is returned.
   *
   * @param iterable  an {@link Iterable}. If null is passed, null is returned.
   * @param predicate a {@link Predicate}
   * @param <T>       a type of elements in an {@link Iterable}.
   * @return the last occurrence as T, or null
   */
  @Nullable
  public static <T> T findLast(@Nullable Iterable<T> iterable, @NonNull Predicate<T> predicate) {
    Objects.requireNonNull(predicate);
    if (iterable == null) {
      return null;
    }

    // The whole iterable is always scanned. A matching null element cannot be told apart from no
    // match, and the same holds for findFirst.
    T last = null;
    for (T variable : iterable) {
      if (predicate.test(variable)) {
        last = variable;
      }
    }
    return last;
  }

  @NonNull
  public static <T> List<T> find(@Nullable Iterable<T> iterable, @NonNull Predicate<T> predicate) {
    Objects.requireNonNull(predicate);
    if (iterable == null) {
      return emptyList();
    }

    // The result is a fresh ArrayList, so callers may modify it, even when it is empty.
    List<T> list = emptyList();
    for (T variable : iterable) {
      if (predicate.test(variable)) {
        list.add(variable);
      }
    }
    return list;
  }

  /**
   * Conducts an {@link Action} for the first occurrence as a {@link T} in {@link Iterable} based on
   * a filter condition trough {@link Predicate}.
   *
   * @param iterable  an {@link  Iterable}
   * @param predicate a {@link Predicate}
   * @param action    an {@link Action} which is done for the first occurrence
   * @param <T>       a type of elements in an {@link Iterable}
   * @return true if the first occurrence is found and the action is conducted. false otherwise.
   */
  public static <T> boolean doForFirst(@Nullable Iterable<T> iterable, @NonNull Predicate<T> predicate,
                                       @NonNull Action<T> action) {
    Objects.requireNonNull(predicate);
    Objects.requireNonNull(action);
    if (iterable == null) {
      return false;
    }

    // A matching null element counts as not found, so the action is not called and false is
    // returned.
    T first = findFirst(iterable, predicate);
    if (first == null) {
      return false;
    }

    action.call(first);
    return true;
  }

  /**
   * Removes elements which fulfill a {@link Predicate} in an {@link Iterable}
   *
   * @param iterable  an {@link Iterable}
   * @param predicate a {@link Predicate}
   * @param <T>       a type of elements in an {@link Iterable}
   */
  public static <T> void removeIf(@Nullable Iterable<T> iterable, @NonNull Predicate<T> predicate) {
    Objects.requireNonNull(predicate);
    if (iterable == null) {
      return;
    }
    // The explicit iterator is needed because removing inside a for-each loop throws
    // ConcurrentModificationException. The iterable must support Iterator.remove.
    Iterator<T> iter = iterable.iterator();
    while (iter.hasNext()) {
      T t = iter.next();
      if (predicate.test(t)) {
        iter.remove();
      }
    }
  }

  /**
   * Replaces an element with another element which fulfill a {@link Predicate} in a {@link List}.
   *
   * @param list      a {@link List}
   * @param replacer  to replace an element in the specified position in the list
   * @param predicate a {@link Predicate}
   * @param <T>       a type of elements in a {@link List}
   * @return true if at least one element in the specified position was replaced
   */
  public static <T> boolean replace(@Nullable List<T> list, @Nullable T replacer, @NonNull Predicate<T> predicate) {
    Objects.requireNonNull(predicate);
    if (list == null || list.isEmpty()) {
      return false;
    }

    boolean replaced = false;
    // set() never changes the size, so caching it is sound. Every matching position is replaced,
    // not only the first, and replacer may be null.
    final int listSize = list.size();
    for (int i = 0; i < listSize; ++i) {
      if (predicate.test(list.get(i))) {
        list.set(i, replacer);
        replaced = true;
      }
    }
    return replaced;
  }

    /*
      List related operations.
     */

  /**
   * Creates an empty {@link Collection} list.
   *
   * @return a created empty {@link Collection} list.
   */
  @NonNull
  public static <T> List<T> emptyList() {
    // A new ArrayList is returned on each call, so callers can add to it freely.
    return new ArrayList<>();
  }

  /**
   * Creates a newly created {@link List} from a {@code list} with shallow copies of its elements.
   *
   * @param list a collection of elements to be copied from
   * @param <T>  a type of elements exist in {@link Collection}
   * @return a {@link Collection} composed of shallow copies of the elements from a {@code list}.
   */
  @Nullable
  public static <T> List<T> shallowCopy(@Nullable List<T> list) {
    // Only the list is new. Its elements are shared with the source, so changing one object is
    // seen through both lists.
    return list == null ? null : new ArrayList<T>(list);
  }

  /**
   * Creates a newly created {@link List} that composed of deep copies of the elements from a {@code
   * list}.
   *
   * <p><p><u>Remarks</u></p>
   *
   * The deep copies of the elements from a list are made to stay away from affecting each element
   * from one list to the other.
   *
   * @param list a collection of elements to be copied from
   * @param <T>  a type of elements which is the {@link Copyable} sublcass exist in a {@link
   *             Collection }
   * @return a list composed of deep copies of the elements from a list.
   */
  @Nullable
  public static <T extends Copyable<T>> List<T> deepCopy(@Nullable List<T> list) {
    if (list == null) {
      return null;
    }
    // The list is presized to the source size. A null element throws NullPointerException on
    // copy().
    List<T> newList = new ArrayList<>(list.size());
    for (T t : list) {
      newList.add(t.copy());
    }
    return newList;
  }

  /**
   * Make a {@link List} from {@code list} with shallow copies of its elements.
   *
   * @param list a collection of elements from {@link Collection} to be copied
   * @param <T>  a type of elements exist in an {@link Collection}
   * @return a {@link List} with shallow copies of the elements from a {@code list}.
   */
  public static <T> List<T> shallowCopyToList(Collection<T> list) {
    // Accepts any Collection and keeps its iteration order.
    return list == null ? null : new ArrayList<T>(list);
  }

  /**
   * Conduct an {@link  Action} for the last occurrence as a {@link  T} in {@link List}
   *
   * @param list   a {@link List}
   * @param action a {@link Action}
   * @param <T>    a type of elements in an {@link List}
   */
  @Nullable
  public static <T> void forLast(@Nullable List<T> list, @NonNull Action<T> action) {
    Objects.requireNonNull(action);
    if (list == null || list.isEmpty()) {
      return;
    }
    // Only the last element is passed to the action, without any test. An empty or null list does
    // nothing.
    T t = list.get(list.size() - 1);
    action.call(t);
  }

  @RequiresApi(api = Build.VERSION_CODES.M)
  public static String printAudioDeviceInfo(android.media.AudioDeviceInfo dev) {
    if (dev == null) {
      return "null";
    }

    // The address stays empty below API 28, because getAddress() is not called there.
    String address = "";
    // getAddress() is only available from Android API level 28.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      address = dev.getAddress();
    }

    return "OSAudioDeviceInfo{"
        + "Name='" + dev.getProductName() + '\''
        + ", Address=" + address
        + ", IsSink=" + dev.isSink()
        + ", IsSource=" + dev.isSource()
        + ", Type=" + typeToString(dev.getType())
        + ", Id=" + dev.getId()
        + ", ChannelCounts=" + Arrays.toString(dev.getChannelCounts())
        + ", ChannelIndexMasks=" + Arrays.toString(dev.getChannelIndexMasks())
        + ", ChannelMasks=" + Arrays.toString(dev.getChannelMasks())
        + ", SampleRates=" + Arrays.toString(dev.getSampleRates())
        + '}';
  }

  @RequiresApi(api = Build.VERSION_CODES.M)
  public static String printAudioDeviceInfoList(String prefix, android.media.AudioDeviceInfo[] devices) {
    StringBuilder stringBuilder = new StringBuilder();
    // devices must not be null. Each entry becomes prefix + description + newline, and a null
    // entry prints "null".
    for (android.media.AudioDeviceInfo device : devices) {
      stringBuilder.append(prefix).append(Utils.printAudioDeviceInfo(device)).append("\n");
    }
    return stringBuilder.toString();
  }

  public static String typeToString(int type) {
    // Types not listed fall through to "Undefined(n)" with the raw number.
    switch (type) {
      case android.media.AudioDeviceInfo.TYPE_UNKNOWN:
        return "TYPE_UNKNOWN(" + android.media.AudioDeviceInfo.TYPE_UNKNOWN + ")";
      case android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
        return "TYPE_BUILTIN_EARPIECE(" + android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE + ")";
      case android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
        return "TYPE_BUILTIN_SPEAKER(" + android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER + ")";
      case android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET:
        return "TYPE_WIRED_HEADSET(" + android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET + ")";
      case android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
        return "TYPE_WIRED_HEADPHONES(" + android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES + ")";
      case android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
        return "TYPE_BLUETOOTH_SCO(" + android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO + ")";
      case android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC:
        return "TYPE_BUILTIN_MIC(" + android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC + ")";
      case android.media.AudioDeviceInfo.TYPE_TELEPHONY:
        return "TYPE_TELEPHONY(" + android.media.AudioDeviceInfo.TYPE_TELEPHONY + ")";
      case android.media.AudioDeviceInfo.TYPE_USB_DEVICE:
        return "TYPE_USB_DEVICE(" + android.media.AudioDeviceInfo.TYPE_USB_DEVICE + ")";
      case android.media.AudioDeviceInfo.TYPE_USB_HEADSET:
        return "TYPE_USB_HEADSET(" + android.media.AudioDeviceInfo.TYPE_USB_HEADSET + ")";
      default:
        return "Undefined(" + type + ")";
    }
  }
}
