/*
 * An EditText for composing comments that watches the word under the cursor and offers completions
 * in a ListPopupWindow. A token starting with "@" is matched against known users and searched for
 * remotely, a "#" token is searched for as a hashtag, and a plain word of three or more characters
 * is matched locally against user names. Each text change runs through the TextWatcher into
 * handleInputTextStateChanged. That method checks the existing user spans, picks a filter and
 * records the token range in mFilterStart/mFilterLen. It then posts a delayed search runnable or
 * calls the CommentEditorCallback directly, and results come back through setUserSuggestions or
 * setHashtagSuggestions. Choosing a suggestion rewrites the token as "@name" with a UserSpan, or
 * as "#tag" with hashtags re-highlighted. Filtering runs only between onResume and onPause while
 * attached to a window, and mInputUpdateOngoing suppresses it during the view's own setText calls.
 */
package com.bralelio.appimage.feed;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.collaboration.CollabServer.User;
import com.bralelio.appimage.feed.UserSuggestionsAdapter.UserSuggestion;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.ui.EditTextForcedAction;
import com.bralelio.appimage.utils.StringUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommentEditText extends EditTextForcedAction {

  /**
   * The text after '@' is compared with ">=" and the whole mention, including '@', with ">"; at 0
   * a bare "@" of length 1 already passes both checks.
   */
  private static final int MINIMUM_CHARACTERS_GLOBAL_SEARCH = 0;
  private static final int MINIMUM_CHARACTERS_HASHTAG_SEARCH = 0;
  /**
   * A plain word needs at least three characters before it is matched against known user names.
   */
  private static final int MINIMUM_CHARACTERS_SEARCH_WITHOUT_AT = 3;
  /**
   * Used twice by the scroll listener: another page is requested only when the last batch held
   * more than 15 items and fewer than 15 rows remain below the visible ones.
   */
  private static final int NEXT_PAGE_LIMIT = 15;
  /**
   * Default delay before a posted search runnable runs; setSearchDelay with a value of 0 or less
   * makes the filters call the callback at once instead of posting.
   */
  public static final long WAIT_BEFORE_SEARCH_REQUEST_MS = 400;
  
  /**
   * Keys for the Bundle built in onSaveInstanceState; the superclass state is nested under the
   * first key so it can be handed back on restore.
   */
  private static final String KEY_SUPER_STATE = "super_state";
  private static final String KEY_FILTER_START = "filter_start";
  private static final String KEY_FILTER_LEN = "filter_len";
  private static final String KEY_INPUT_POS = "input_pos";
  
  private TagsAdapter mTagSuggestionsAdapter;
  private ListPopupWindow mSuggestionsPopup;
  private UserSuggestionsAdapter mUserSuggestionsAdapter;
  /**
   * Local matches from mCommentUsers, rebuilt on each text change; setUserSuggestions lists them
   * before server results, and isFilteredUser checks against them by id to skip duplicates.
   */
  private final ArrayList<UserSuggestion> mFilteredUserSuggestions = new ArrayList<UserSuggestion>();
  /**
   * Used by both name matchers, so whether "jo" equals "Jo" depends on the collator
   * TagUtils.newCollator returns.
   */
  private Collator mCollator;
  
  /**
   * Start index of the '@' or '#' token being completed, with -1 meaning none; mFilterLen counts
   * the prefix character too, e.g. "#cat" gives length 4.
   */
  private int mFilterStart = -1;
  private int mFilterLen = 0;
  /**
   * Cursor position recorded at the last text change, -1 before the first; onSelectionChanged
   * compares against it to tell a user's cursor move from a typing step.
   */
  private int mInputPos = -1;
  
  /**
   * True while this class edits its own text, so the watcher neither re-runs filtering nor
   * dispatches a second change callback.
   */
  private boolean mInputUpdateOngoing;
  /**
   * Set and cleared by onResume and onPause, which the host must forward; the watcher and
   * onSelectionChanged skip their work while false.
   */
  private boolean mResumed;
  private boolean mAttached;
  
  /**
   * Users offered for local matching; setUsers stores the caller's set itself, and setEncodedText
   * adds to that same set.
   */
  private Set<User> mCommentUsers = new HashSet<User>();
  private long mSearchDelay = WAIT_BEFORE_SEARCH_REQUEST_MS;
  
  /**
   * Text typed after '@' or '#' for the current search, reset to "" on each text change.
   */
  private String mSearchPrefix;
  /**
   * Last non-empty prefix whose search returned nothing; a prefix that extends it is not searched
   * again, e.g. after "jo" came back empty, "joh" is skipped.
   */
  private String mPreviousEmptyGlobalSearch;
  /**
   * Set when a new search is due while one is still loading; setUserSuggestions then drops the
   * late results and searches again or hides the spinner.
   */
  private boolean mSearchReloadNeeded;
  /**
   * Size of the last server batch, not of the merged list; the scroll listener pages only when it
   * is above NEXT_PAGE_LIMIT.
   */
  private int mGlobalSearchCount;
  private int mHashtagCount;
  private boolean mSearchIsLoading;
  /**
   * Cached result of getEncodedText, cleared by the watcher on each text change.
   */
  private String mEncodedText;
  private CommentEditorCallback mCallback;
  
  /**
   * Text seen by the last updateKeyboardSuggestionsState call, used to tell an insertion from a
   * deletion.
   */
  private String mPreviousText = "";
  
  public CommentEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }
  
  public CommentEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }
  
  public CommentEditText(Context context) {
    super(context);
    init();
  }
  
  /**
   * The tag adapter is created here, so it is non-null for hashtag searches, and a positive delay
   * always posts mSearchTagRunnable for them.
   */
  private void init() {
    mCollator = TagUtils.newCollator();
    addTextChangedListener(mTextWatcher);
    mTagSuggestionsAdapter = new TagsAdapter();
  }
  
  @Override
  public Parcelable onSaveInstanceState() {
    // The filter range and input position are saved next to the superclass state so that, after
    // restore, isEditingTag still refers to the same token.
    Parcelable superState = super.onSaveInstanceState();
    Bundle bundle = new Bundle();
    bundle.putParcelable(KEY_SUPER_STATE, superState);
    bundle.putInt(KEY_FILTER_START, mFilterStart);
    bundle.putInt(KEY_FILTER_LEN, mFilterLen);
    bundle.putInt(KEY_INPUT_POS, mInputPos);
    return bundle;
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // Casts the state to the Bundle built by onSaveInstanceState; Bundle.getInt yields 0 for an
    // absent key.
    if (state != null) {
      Bundle bundle = (Bundle) state;
      mFilterStart = bundle.getInt(KEY_FILTER_START);
      mFilterLen = bundle.getInt(KEY_FILTER_LEN);
      mInputPos = bundle.getInt(KEY_INPUT_POS);
      Parcelable superState = bundle.getParcelable(KEY_SUPER_STATE);
      super.onRestoreInstanceState(superState);
    } else {
      super.onRestoreInstanceState(null);
    }
  }
  
  public void setSearchDelay(long delay) {
    mSearchDelay = delay;
  }
  
  public void setSuggestionsAdapter(UserSuggestionsAdapter adapter) {
    mUserSuggestionsAdapter = adapter;
  }
  
  public void setCallback(CommentEditorCallback callback) {
    mCallback = callback;
  }
  
  /**
   * Replaces the local user pool by reference; later setEncodedText calls add users to this same
   * set.
   */
  public void setUsers(Set<User> users) {
    mCommentUsers = users;
  }
  
  /**
   * Handles the answer to requestMatchingUsers. Results are ignored when there is no adapter or no
   * token being edited. When a reload was flagged, the results are stale, so it searches again
   * unless the current prefix extends a prefix already known to be empty, in which case it only
   * hides the spinner. Otherwise it lists local matches first, then server users whose id is not
   * among them, and records the batch size.
   */
  public void setUserSuggestions(List<User> usersReceived) {
    if (mUserSuggestionsAdapter == null || !isEditingTag()) {
      mSearchReloadNeeded = false;
      mSearchIsLoading = false;
      return;
    }
    if (mSearchReloadNeeded) {
      mSearchReloadNeeded = false;
      mSearchIsLoading = false;
      if (mPreviousEmptyGlobalSearch == null
          || !mSearchPrefix.startsWith(mPreviousEmptyGlobalSearch)) {
        // if the last search was not relevant or empty, load again 
        startGlobalSearch();
      } else {
        // stop the progress spinner
        mUserSuggestionsAdapter.hideProgress();
      }
      return;
    }
    mUserSuggestionsAdapter.hideProgress();
    // A null list only hides the progress row and clears the loading flag, leaving the popup as it
    // was.
    if (usersReceived != null) {
      final List<UserSuggestion> allUsers = new ArrayList<UserSuggestion>();
      allUsers.addAll(mFilteredUserSuggestions);
      for (final User user : usersReceived) {
        if (!isFilteredUser(user)) {
          allUsers.add(new UserSuggestion(user, mFilterStart, mFilterLen));
        }
      }
      showUserSuggestions(allUsers, false);
      mGlobalSearchCount = usersReceived.size();
      // An empty batch for a non-empty prefix is remembered, so longer prefixes typed after it
      // skip the server.
      if (mGlobalSearchCount == 0 && StringUtils.isNotEmpty(mSearchPrefix)) {
        // remember the empty search string
        mPreviousEmptyGlobalSearch = mSearchPrefix;
      }
    }
    mSearchIsLoading = false;
  }
  
  /**
   * Handles the answer to requestMatchingTags; tags are shown only while a token is still being
   * edited, and the loading flag is cleared even for a null list.
   */
  public void setHashtagSuggestions(List<Hashtag> tags) {
    if (tags != null) {
      if (isEditingTag()) {
        showTagSuggestions(tags, false);
        mGlobalSearchCount = tags.size();
        if (mGlobalSearchCount == 0 && StringUtils.isNotEmpty(mSearchPrefix)) {
          // remember the empty search string
          mPreviousEmptyGlobalSearch = mSearchPrefix;
        }
      }
    }
    mSearchIsLoading = false;
  }
  
  public int getHashtagCount() {
    return mHashtagCount;
  }
  
  /**
   * Inserts text at the cursor on a copy of the content, doing nothing when a range is selected. A
   * space is added first if the previous character is not whitespace: "hi" with the cursor at 2
   * plus ":)" gives "hi :)" with the cursor at 5. The watcher skips filtering and dispatch under
   * mInputUpdateOngoing, so both are run here after the flag is cleared.
   */
  public void insert(CharSequence text) {
    final Editable editable = new SpannableStringBuilder(getText());
    int pos = getSelectionStart();
    if (pos != getSelectionEnd()) {
      return;
    }
    if (pos > 0) {
      char charBefore = editable.charAt(pos - 1);
      if (!Character.isWhitespace(charBefore)) {
        editable.insert(pos, " ");
        pos += 1;
      }
    }
    editable.insert(pos, text);
    mInputUpdateOngoing = true;
    setText(editable);
    setSelection(pos + text.length());
    mInputUpdateOngoing = false;
    handleInputTextStateChanged();
    dispatchTextChanged();
  }
  
  public void addUserTag(User user) {
    final Editable editable = getEditableText();
    if (editable == null) {
      return;
    }
    int pos = getSelectionStart();
    if (getSelectionEnd() != pos) {
      return;
    }
    mInputUpdateOngoing = true;
    if (pos < editable.length()) {
      final UserSpan[] span = editable.getSpans(pos, pos, UserSpan.class);
      if (span.length == 1) {
        editable.removeSpan(span[0]);
      }
    }
    if (pos > 0) {
      char charBefore = editable.charAt(pos - 1);
      if (!Character.isWhitespace(charBefore)) {
        editable.insert(pos, " ");
        pos += 1;
      }
    }
    final String name;
    if (StringUtils.isEmpty(user.userName)) {
      name = user.name;
    } else {
      name = user.userName;
    }
    final int nameLength = name.length();
    editable.insert(pos, "@" + name);
    final int endPos = pos + nameLength + 1;
    // The span ends before the trailing space, and setSelection(endPos + 1) steps past it whether
    // it was just inserted or already there.
    if (endPos >= editable.length() || !Character.isWhitespace(editable.charAt(endPos))) {
      editable.insert(endPos, " ");
    }
    final UserSpan span = new UserSpan(user);
    editable.setSpan(span, pos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    setSelection(endPos + 1);
    mInputUpdateOngoing = false;
    dispatchTextChanged();
  }
  
  /**
   * Skips the update when the text matches the current encoding and every given user is already
   * known; getEncodedText re-encodes the current spans if its cache was cleared. Otherwise the
   * users are merged into mCommentUsers, an id-to-User map is built and the formatted text
   * replaces the content, which fires the watcher.
   */
  public void setEncodedText(String text, List<User> users) {
    if (text.equals(getEncodedText())
        && mCommentUsers.containsAll(users)) {
      // no changes
      return;
    }
    mEncodedText = text;
    // add the new users and reformat
    mCommentUsers.addAll(users);
    final HashMap<String, User> userMap = new HashMap<String, User>();
    for (final User user : mCommentUsers) {
      userMap.put(user.id, user);
    }
    setText(TagUtils.formatTags(text, userMap, null));
  }
  
  /**
   * Computed lazily from the current spans and reused until the next text change clears it.
   */
  public String getEncodedText() {
    if (mEncodedText == null) {
      mEncodedText = TagUtils.encodeUserTags(getContext(), getEditableText());
    }
    return mEncodedText;
  }
  
  @Override
  protected void onSelectionChanged(int selStart, int selEnd) {
    super.onSelectionChanged(selStart, selEnd);
    // A cursor move away from the last typing position ends the current token: filter state is
    // cleared, the keyboard flag re-evaluated and the callback told, though the popup is not
    // dismissed here.
    if (mResumed && mInputPos != -1 && mInputPos != selStart) {
      resetEditingTag();
      updateKeyboardSuggestionsState();
      if (mCallback != null) {
        mCallback.onTextChanged();
      }
      mInputPos = selStart;
    }
  }
  
  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    int keyAction = event.getAction();
    // Handled on key up only; the spans are cleaned before the host is told, and the event still
    // goes to the superclass.
    if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && keyAction == KeyEvent.ACTION_UP) {
      // cancel comment
      refreshTags(); // clean up the tags
      if (mCallback != null) {
        mCallback.cancelTextInput();
      }
    }
    return super.onKeyPreIme(keyCode, event);
  }
  
  public void onResume() {
    mResumed = true;
  }
  
  public void onPause() {
    mResumed = false;
  }
  
  public void replaceMention(User user) {
    // Uses the current token range; nothing happens when no token is being edited.
    if (isEditingTag()) {
      replaceMention(user, mFilterStart, mFilterLen);
    }
  }
  
  // replaces the tag with the selected item in the proper position
  private void replaceMention(User user, int filterStart, int filterLen) {
    // stop searching if not already done
    removeCallbacks(mSearchUserRunnable);
    // Stops a pending user search; local matches belong to the token being replaced, so they are
    // cleared too.
    mFilteredUserSuggestions.clear();
    // A search is still in flight: the prefix is emptied and a reload flagged, so its late results
    // are treated as stale.
    if (mSearchIsLoading) {
      mSearchPrefix = "";
      mSearchReloadNeeded = true;
    }
    // The token is complete, so keyboard suggestions are turned back on.
    setKeyboardSuggestions(true);
    final Editable editable = new SpannableStringBuilder(getText());
    final String tagname;
    if (StringUtils.isEmpty(user.userName)) {
      tagname = user.name;
    } else {
      tagname = user.userName;
    }
    final String replacementText = "@" + tagname;
    final int replacementLength = replacementText.length();
    // Example: "hi @jo" with start 3 and length 3 and user "john" becomes "hi @john"; spanEndPos
    // is 8, a space is appended, the span covers [3,8) and the cursor goes to 9.
    editable.replace(filterStart, filterStart + filterLen, replacementText, 0, replacementLength);
    final int spanEndPos = filterStart + replacementLength;
    final int spanStartPos = filterStart;
    addSpaceIfMissing(editable, spanEndPos);
    // add the span
    editable.setSpan(new UserSpan(user), spanStartPos, spanEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    // update
    mInputUpdateOngoing = true;
    setText(editable);
    setSelection(spanEndPos + 1);
    mInputUpdateOngoing = false;
    resetEditingTag();
    dispatchTextChanged();
  }

  /**
   * Replaces the current token with "#tag"; spanEndPos is the index just after it. Instead of
   * adding a span, every hashtag is re-highlighted and the count stored.
   */
  public void replaceHashtag(String tag) {
    if (!isEditingTag()) {
      return;
    }
    setKeyboardSuggestions(true);
    final Editable editable = new SpannableStringBuilder(getText());
    final String replacementText = "#" + tag;
    editable.replace(mFilterStart, mFilterStart + mFilterLen, replacementText);
    final int spanEndPos = mFilterStart + tag.length() + 1;
    addSpaceIfMissing(editable, spanEndPos);
    // change the span
    mHashtagCount = TagUtils.highlightHashTags(editable);
    // update
    mInputUpdateOngoing = true;
    setText(editable);
    setSelection(spanEndPos + 1);
    mInputUpdateOngoing = false;
    resetEditingTag();
    dispatchTextChanged();
  }
  
  /**
   * Appends a space at the end of the text, or inserts one before a character that is neither
   * whitespace nor an embedding character; the caller's setSelection(pos + 1) then steps over
   * whichever follows.
   */
  private void addSpaceIfMissing(final Editable editable, final int pos) {
    if (pos >= editable.length()) {
      editable.insert(pos, " ");
      return;
    }
    final char spanEndChar = editable.charAt(pos);
    if (!Character.isWhitespace(spanEndChar) && !TagUtils.isEmbeddingChar(spanEndChar)) {
      editable.insert(pos, " ");
    }
  }

  /**
   * Re-evaluates the keyboard flag before notifying the host, so the host sees the updated input
   * type.
   */
  private void dispatchTextChanged() {
    updateKeyboardSuggestionsState();
    if (mCallback != null) {
      mCallback.onTextChanged();
    }
  }
  
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // mAttached gates filtering and the delayed keyboard update; the user runnable requests
    // directly when it is false.
    mAttached = true;
  }
  
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    mAttached = false;
  }

  /**
   * Built lazily on first use; the width is taken from the view's width at that moment and not
   * updated later.
   */
  private void createPopup() {
    mSuggestionsPopup = new ListPopupWindow(getContext());
    mSuggestionsPopup.setAnchorView(this);
    mSuggestionsPopup.setWidth(getWidth());
    mSuggestionsPopup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
    final ListView list = mSuggestionsPopup.getListView();
    if (list != null) {
      list.setOnScrollListener(mListPopupOnScrollListener );
    }
  }

  private void showUserSuggestions(
      List<UserSuggestion> users, boolean withIndefiniteProgressBar) {
    // The size is the list size, or 1 for the spinner-only state with a null list, which makes the
    // popup exactly one row high; the height is rows times row height, capped by the maximum
    // height.
    final int size = users != null ? users.size() : (withIndefiniteProgressBar) ? 1 : 0;
    if (size == 0) {
      dismissSuggestions();
      return;
    }
    if (mSuggestionsPopup == null) {
      createPopup();
    }
    final ListView list = mSuggestionsPopup.getListView();
    // The adapter is swapped only when needed, so one popup serves both user and tag lists.
    if (list == null || list.getAdapter() != mUserSuggestionsAdapter) {
      mSuggestionsPopup.setAdapter(mUserSuggestionsAdapter);
    }
    mSuggestionsPopup.setOnItemClickListener(mOnSuggestionClickListener);
    mSuggestionsPopup.setHeight(Math.min(
        (int) getResources().getDimension(R.dimen.commentator_row_height) * size,
          (int) getResources().getDimension(R.dimen.commentator_view_max_height)));
    if (withIndefiniteProgressBar) {
      mUserSuggestionsAdapter.showAsEmpty();
    } else {
      mUserSuggestionsAdapter.setData(users);
    }
    mSuggestionsPopup.show();
    // The listener is set again after show because getListView can return null before the first
    // show.
    final ListView listPopup = mSuggestionsPopup.getListView();
    if (listPopup != null) {
      listPopup.setOnScrollListener(mListPopupOnScrollListener );
    }
  }
  
  /**
   * Same sizing and adapter swap as showUserSuggestions, using the dense tag row height; the tag
   * list is handed to the adapter before showing.
   */
  private void showTagSuggestions(
      List<Hashtag> tags, boolean withIndefiniteProgressBar) {
    final int size = tags != null ? tags.size() : (withIndefiniteProgressBar) ? 1 : 0;
    if (size == 0) {
      dismissSuggestions();
      return;
    }
    if (mSuggestionsPopup == null) {
      createPopup();
    }
    final ListView list = mSuggestionsPopup.getListView();
    if (list == null || list.getAdapter() != mTagSuggestionsAdapter) {
      mSuggestionsPopup.setAdapter(mTagSuggestionsAdapter);
    }
    mTagSuggestionsAdapter.setTags(tags);
    mSuggestionsPopup.setOnItemClickListener(mOnSuggestionClickListener);
    mSuggestionsPopup.setHeight(Math.min(
        (int) getResources().getDimension(R.dimen.tag_list_item_height_dense) * size,
          (int) getResources().getDimension(R.dimen.commentator_view_max_height)));
    mSuggestionsPopup.show();
    final ListView listPopup = mSuggestionsPopup.getListView();
    if (listPopup != null) {
      listPopup.setOnScrollListener(mListPopupOnScrollListener );
    }
  }
  
  private void dismissSuggestions() {
    if (mSuggestionsPopup != null) {
      mSuggestionsPopup.dismiss();
    }
  }
  
  // drops user spans whose text no longer matches the user and re-highlights the hashtags
  private void refreshTags() {
    final Spannable text = getEditableText();
    // A span stays only if it covers exactly "@" plus its stored name; typing inside a mention,
    // e.g. "@ana" edited to "@an", fails the length check and drops the span, so the text becomes
    // plain. A null name expects a span of length 1.
    final UserSpan[] spans = text.getSpans(0, text.length() - 1, UserSpan.class);
    for (final UserSpan span : spans) {
      final String oldText = span.getName();
      final int oldTextLength;
      if (oldText != null) {
        oldTextLength = oldText.length();
      } else {
        oldTextLength = 0;
      }
      final int start = text.getSpanStart(span);
      final int end = text.getSpanEnd(span);
      if (end - start != oldTextLength + 1) {
        text.removeSpan(span);
      } else {
        final String newText = text.subSequence(start, end).toString();
        String newName = "@" + oldText;
        if (!newText.equals(newName)) {
          text.removeSpan(span);
        }
      }
    }
    // Hashtag highlighting is redone from scratch on each call, and the count is stored for
    // getHashtagCount.
    mHashtagCount = TagUtils.highlightHashTags(text);
  }
  
  private void handleInputTextStateChanged() {
    // Recorded before the early return, so programmatic edits also update the position that
    // onSelectionChanged compares against.
    mInputPos = getSelectionStart();
    if (mInputUpdateOngoing || !mAttached) {
      return;
    }
    mSearchPrefix = "";
    resetEditingTag();
    mFilteredUserSuggestions.clear();
    // Only the pending user search is cancelled here; a posted tag search reads mSearchPrefix when
    // it runs.
    removeCallbacks(mSearchUserRunnable);
    if (mUserSuggestionsAdapter != null) {
      // immediately hide the progress bar
      mUserSuggestionsAdapter.hideProgress();
    }
    refreshTags();
    final int start = getSelectionStart();
    final int end = getSelectionEnd();
    // No token is looked for when the text is empty, the cursor is at 0 or a range is selected.
    if (length() == 0 || start <= 0 || end != start) {
      resetEditingTag();
      dismissSuggestions();
      return; // no need to continue
    }
    final Editable editable = getText();
    // The filters are tried in order: mention, then hashtag, then plain word. Only the first two
    // set the filter range, and the plain-word path clears it.
    if (!handleMentionFilter(editable, start)) {
      if (!handleHashtagFilter(editable, start)) {
        resetEditingTag();
        handleWordFilter(editable, start);
      }
    }
    // During a hashtag token the user list is empty, so the popup is dismissed here until
    // setHashtagSuggestions shows the tag results.
    if (mUserSuggestionsAdapter != null) {
      if (!mFilteredUserSuggestions.isEmpty()) {
        showUserSuggestions(mFilteredUserSuggestions, false);
      } else {
        dismissSuggestions();
      }
    }
  }
  
  public boolean isEditingTag() {
    // mFilterLen is never negative here, so this reduces to mFilterStart being set.
    return mFilterStart >= 0 && mFilterLen >= 0;
  }
  
  public void resetEditingTag() {
    mFilterStart = -1;
    mFilterLen = 0;
  }
  
  /**
   * Walks back from the cursor over letters and digits and expects '#' where the walk stops; index
   * 0 is checked but never passed. Example: "a #cat" with the cursor at 6 stops at index 2, giving
   * prefix "cat", start 2 and length 4. A token made of text only, such as "cat", fails because
   * 'c' is not '#'.
   */
  private boolean handleHashtagFilter(final Spanned editable, int selEnd) {
    int filterStart = selEnd - 1;
    while (filterStart > 0 && Character.isLetterOrDigit(editable.charAt(filterStart))) {
      filterStart -= 1;
    }
    if (filterStart < 0 || editable.charAt(filterStart) != '#') {
      return false;
    }
    
    mSearchPrefix = editable.subSequence(filterStart + 1, selEnd).toString();
    if (mSearchPrefix.length() < MINIMUM_CHARACTERS_HASHTAG_SEARCH) {
      return false;
    }
    mGlobalSearchCount = 0;
    
    mFilterStart = filterStart;
    mFilterLen = selEnd - filterStart;
    // search for tags matching the prefix
    if (mTagSuggestionsAdapter != null && mSearchDelay > 0) {
      postDelayed(mSearchTagRunnable, mSearchDelay);
    } else if (mCallback != null) {
      mCallback.requestMatchingTags(mSearchPrefix);
    }
    return true;
  }

  /**
   * Scans back from the cursor for an '@' at a word start, meaning the start of the text, after
   * whitespace, or after an embedding character that itself follows whitespace or starts the text.
   * A '#' met first gives up. The scan passes over whitespace, so the nearest such '@' is used
   * even with words between it and the cursor.
   */
  private boolean handleMentionFilter(final Spanned editable, int selEnd) {
    int filterStart = -1;
    int filterEnd;
    
    final int length = editable.length();
    // find the last "@" before cursor position
    int posNextAt = selEnd - 1;
    while (posNextAt >= 0 && filterStart < 0) {
      if (editable.charAt(posNextAt) == '#') {
        return false;
      }
      if (editable.charAt(posNextAt) == '@') {
        int rtlCharPos = posNextAt;
        if (posNextAt > 0) {
          final char charBefore = editable.charAt(posNextAt - 1);
          if (TagUtils.isEmbeddingChar(charBefore)) {
            rtlCharPos -= 1;
          }
        }
        if (rtlCharPos == 0 || Character.isWhitespace(editable.charAt(rtlCharPos - 1))) {
          filterStart = posNextAt;
        }
      }
      posNextAt -= 1;
    }
    if (filterStart < 0) {
      return false;
    }
    // get where '@' ends
    filterEnd = selEnd - 1;
    while (filterEnd < length - 1
       && !Character.isWhitespace(editable.charAt(filterEnd + 1))) {
      filterEnd += 1;
    }
    if (filterEnd > 0 && editable.charAt(filterEnd) == '\u202c') {
      filterEnd -= 1;
    }
    // check if we have an empty mention
    if (filterEnd < filterStart) {
      return false;
    }
    // check if there is a UserSpan within the range for a potential manual edit
    final UserSpan[] userSpan = editable.getSpans(filterStart, filterEnd, UserSpan.class);
    if (userSpan.length > 0) {
      return false;
    }
    // update the user suggestions
    final String mentionString = editable.subSequence(filterStart, filterEnd + 1).toString();
    final String atCharsName = mentionString.substring(1);
    // A bare "@" offers every known user; otherwise users whose name or userName starts with the
    // typed characters. Each suggestion records its own range so a click replaces exactly this
    // token.
    if ("@".equals(mentionString)) {
      // initial state, add all regardless
      for (final User user : mCommentUsers) {
        mFilteredUserSuggestions.add(
            new UserSuggestion(user, filterStart, mentionString.length()));
      }
    } else if (atCharsName.length() >= MINIMUM_CHARACTERS_GLOBAL_SEARCH) {
      // check each user name
      for (final User user : mCommentUsers) {
        if (atFilterMatchesName(atCharsName, user.name)
            || atFilterMatchesName(atCharsName, user.userName)) {
          mFilteredUserSuggestions.add(
              new UserSuggestion(user, filterStart, mentionString.length()));
        }
      }
    }
    // search for users matching the prefix if possible
    if (mentionString.length() > MINIMUM_CHARACTERS_GLOBAL_SEARCH && Auth.isLoggedIn(getContext())) {
      mSearchPrefix = atCharsName;
      mGlobalSearchCount = 0;
      mFilterStart = filterStart;
      mFilterLen = mentionString.length();
      if (mUserSuggestionsAdapter != null && mSearchDelay > 0) {
        postDelayed(mSearchUserRunnable, mSearchDelay);
      } else if (mCallback != null) {
        mCallback.requestMatchingUsers(mSearchPrefix);
      }
      return true;
    }
    return false;
  }
  
  /**
   * Finds the word around the cursor, skipping a leading embedding character and a trailing
   * U+202C, and suggests users for it. Words under a UserSpan, words starting with '@' and words
   * under three characters are skipped. No filter range is set, so no server search follows; a
   * click applies the suggestion's own range.
   */
  private void handleWordFilter(final Spanned editable, int selEnd) {
    final int length = editable.length();
    int posPrevSpace = selEnd;
    // find the previous last space before cursor position
    while (posPrevSpace > 0 && !Character.isWhitespace(editable.charAt(posPrevSpace - 1))) {
      posPrevSpace -= 1;
    }
    // skip the embedding character if present
    if (posPrevSpace < length - 1) {
      final char charFollowing = editable.charAt(posPrevSpace);
      if (TagUtils.isEmbeddingChar(charFollowing)) {
        posPrevSpace += 1;
      }
    }
    if (posPrevSpace >= length || Character.isWhitespace(editable.charAt(posPrevSpace))) {
      return;
    }
    // find the end of the word
    int posNextSpace = posPrevSpace;
    while (posNextSpace < length - 1 && !Character.isWhitespace(editable.charAt(posNextSpace + 1))) {
      posNextSpace += 1;
    }
    if (posNextSpace > 0 && editable.charAt(posNextSpace) == '\u202c') {
      posNextSpace -= 1;
    }
    // check if we have an empty word
    if (posNextSpace < posPrevSpace) {
      return;
    }
    // check if there is a UserSpan within the range for a potential manual edit
    final UserSpan[] userSpan = editable.getSpans(posPrevSpace, posNextSpace, UserSpan.class);
    if (userSpan.length > 0) {
      return;
    }
    final String wordName = editable.subSequence(posPrevSpace, posNextSpace + 1).toString();
    if (StringUtils.isNotEmpty(wordName) && !wordName.startsWith("@")
        && wordName.length() >= MINIMUM_CHARACTERS_SEARCH_WITHOUT_AT) {
      boolean hasUpdate = false;
      // check each user name
      for (final User user : mCommentUsers) {
        // A userName match is added as it is, while a name match is added only if the user is not
        // already listed.
        if (wordFilterMatchesName(wordName, user.userName)
            || (wordFilterMatchesName(wordName, user.name) && !isFilteredUser(user))) {
          mFilteredUserSuggestions.add(
              new UserSuggestion(user, posPrevSpace, wordName.length()));
          hasUpdate = true;
        }
      }
      if (hasUpdate) {
        final Comparator<UserSuggestion> comparator = new Comparator<UserSuggestion>() {
          @Override
          public int compare(UserSuggestion suggestion1, UserSuggestion suggestion2) {
            return suggestion1.user.name.compareToIgnoreCase(suggestion2.user.name);
          }
        };
        Collections.sort(mFilteredUserSuggestions, comparator);
      }
    }
  }
  
  /**
   * Prefix-only match compared through the collator, e.g. "jo" against the first two characters of
   * "John"; a name shorter than the typed text cannot match.
   */
  private boolean atFilterMatchesName(String atChars, String name) {
    if (StringUtils.isEmpty(name)) {
      return false;
    }
    int nameOffset = 0;
    int atCharsLength = atChars.length();
    int nameLength = name.length();
    if (nameLength < atCharsLength) {
      return false; // the matching string is bigger
    }
    // try to find a match
    String substring = name.substring(nameOffset, nameOffset + atCharsLength);
    boolean hasMatch = mCollator.compare(atChars, substring) == 0;
    if (hasMatch) { 
      return true;
    }
    return false;
  }
  
  /**
   * Tries each word start in the name, where the previous character is a space. Example: "Ann"
   * against "Mary Ann" tests offset 0 ("Mar"), skips offsets 1 to 4 and matches at offset 5.
   */
  private boolean wordFilterMatchesName(String partialWord, String name) {
    if (StringUtils.isEmpty(name)) {
      return false;
    }
    int partialWordLength = partialWord.length();
    int nameLength = name.length();
    for (int nameOffset = 0; nameOffset <= nameLength - partialWordLength; nameOffset += 1) {
      // the first char must match a word beginning
      if (nameOffset != 0 && name.charAt(nameOffset - 1) != ' ') {
        continue;
      }
      String substring = name.substring(nameOffset, nameOffset + partialWordLength);
      boolean hasMatch = mCollator.compare(partialWord, substring) == 0;
      if (hasMatch) { 
        return true;
      }
    }
    return false;
  }
  
  /**
   * The loading flag is set before the request, so the scroll listener and the user runnable wait
   * for the answer; a prefix starting with '#' goes to the tag search without the '#'.
   */
  private void startGlobalSearch() {
    // search for all users matching the prefix
    if (mCallback != null && mSearchPrefix != null && mSearchPrefix.length() >= MINIMUM_CHARACTERS_GLOBAL_SEARCH) {
      mSearchIsLoading = true;
      if (mSearchPrefix.startsWith("#")) {
        mCallback.requestMatchingTags(mSearchPrefix.substring(1));
      } else {
        mCallback.requestMatchingUsers(mSearchPrefix);
      }
    }
  }
  
  private boolean isFilteredUser(User userTest) {
    for (final UserSuggestion suggestion : mFilteredUserSuggestions) {
      // Suggestions without a user or id are skipped, so they never count as duplicates.
      if (suggestion.user == null || suggestion.user.id == null) {
        continue;
      }
      if (suggestion.user.id.equals(userTest.id)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Works from the whole text against mPreviousText; unchanged text returns early, so repeated
   * calls for one edit act once.
   */
  private void updateKeyboardSuggestionsState() {
    final String text = getText().toString();
    if (text.equals(mPreviousText)) {
      // no changes
      return;
    }
    if (text.length() > mPreviousText.length()) {
      // text added, re-enable suggestions if possible
      setKeyboardSuggestions(!isEditingTag());
    } else {
      // deletion, let time for the tag data and spans to be cleaned up before changing
      postDelayed(() -> {
        // text was captured when the deletion happened; equality with mPreviousText means no later
        // change has been recorded since.
        if (mAttached && text.equals(mPreviousText)) {
          // text did not change since, update the keyboard state
          setKeyboardSuggestions(!isEditingTag());
        }
      }, 800);
    }
    mPreviousText = text;
  }
  
  /**
   * Only the NO_SUGGESTIONS bit is flipped, and setRawInputType keeps the other input-type bits as
   * they were.
   */
  private void setKeyboardSuggestions(boolean value) {
    if (value) {
      // allow for suggestions
      setRawInputType(getInputType() & ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    } else {
      // prevent keyboard suggestions
      setRawInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }
  }
  
  private final TextWatcher mTextWatcher = new TextWatcher() {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      // no-op
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // no-op
    }

    @Override
    public void afterTextChanged(Editable s) {
      // Cleared on every change, programmatic ones included, so getEncodedText re-encodes next
      // time.
      mEncodedText = null;
      if (mResumed) {
        handleInputTextStateChanged();
      }
      // Programmatic edits dispatch on their own after clearing the flag, so dispatching here too
      // would notify the host twice.
      if (!mInputUpdateOngoing) {
        dispatchTextChanged();
      }
    }
  };
  
  private final OnItemClickListener mOnSuggestionClickListener = new OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The popup is dismissed first; which list was clicked is decided by adapter identity. A
      // user suggestion carries its own range, while a hashtag goes through replaceHashtag, which
      // needs a token still being edited.
      mSuggestionsPopup.dismiss();
      if (parent.getAdapter() == mUserSuggestionsAdapter) {
        final UserSuggestion suggestion = mUserSuggestionsAdapter.getUserSuggestionAtPosition(position);
        if (suggestion != null && suggestion.user != null) {
          replaceMention(suggestion.user, suggestion.filterStart, suggestion.filterLength);
        }
      } else if (parent.getAdapter() == mTagSuggestionsAdapter) {
        final Hashtag hashtag = mTagSuggestionsAdapter.getItem(position);
        replaceHashtag(hashtag.name);
      }
    }
  };
  
  private final OnScrollListener mListPopupOnScrollListener = new OnScrollListener() {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
        int visibleItemCount, int totalItemCount) {
      // No paging while a load runs, when the last batch held 15 or fewer items (15 stops it, 16
      // allows it) or without a prefix.
      if (mSearchIsLoading || mGlobalSearchCount <= NEXT_PAGE_LIMIT
          || StringUtils.isEmpty(mSearchPrefix)) {
        return;
      }
      // Rows left below the visible ones: 40 total, first visible 20 and 8 visible leave 12, under
      // 15, so more is requested.
      final int scrollLimit = totalItemCount - firstVisibleItem - visibleItemCount;
      // request more data when getting close to the end of the list
      if (scrollLimit < NEXT_PAGE_LIMIT) {
        if (view.getAdapter() == mTagSuggestionsAdapter) {
          // The loading flag is set only when the callback reports that it started a request.
          if (mCallback.requestMoreTags()) {
            mSearchIsLoading = true;
          }
        } else if (mCallback.requestMoreUsers()) {
          mSearchIsLoading = true;
        }
      }
    }
  };
  
  private final Runnable mSearchUserRunnable = new Runnable() {
    @Override
    public void run() {
      // Without a window or adapter no progress UI can be shown, so the search is requested
      // directly.
      if (!mAttached || mUserSuggestionsAdapter == null) {
        startGlobalSearch();
        return;
      }
      if (mSearchIsLoading) {
        // change this state and wait until the current search completes
        mSearchReloadNeeded = true;
      } else {
        // A prefix that extends one known to be empty is not searched. Otherwise a one-row spinner
        // popup is shown if none is visible, then the search starts.
        if (mPreviousEmptyGlobalSearch == null
            || !mSearchPrefix.startsWith(mPreviousEmptyGlobalSearch)) {
          if (mSuggestionsPopup == null || !mSuggestionsPopup.isShowing()) {
            // set an indefinite state
            showUserSuggestions(null, true);
          }
          // show immediately
          mUserSuggestionsAdapter.showProgress();
          // search for all users matching the prefix
          startGlobalSearch();
        }
      }
    }
  };
  
  private final Runnable mSearchTagRunnable = new Runnable() {
    @Override
    public void run() {
      // mSearchPrefix is read when the runnable runs, so it searches the latest prefix; it calls
      // the callback directly, without progress UI or the loading flag.
      if (mCallback == null || mSearchPrefix == null
          || mSearchPrefix.length() < MINIMUM_CHARACTERS_HASHTAG_SEARCH) {
        return;
      }
      mCallback.requestMatchingTags(mSearchPrefix);
    }
  };
  
  /**
   * Answers to requestMatchingUsers and requestMatchingTags are expected through
   * setUserSuggestions and setHashtagSuggestions. The requestMore methods return whether a page
   * request was started.
   */
  public interface CommentEditorCallback {
    void requestMatchingUsers(CharSequence prefix);
    void requestMatchingTags(CharSequence prefix);
    boolean requestMoreUsers();
    boolean requestMoreTags();
    void onTextChanged();
    void cancelTextInput();
  }
}
