package com.obnotra.apps.localledge.objects;

import android.graphics.Color;
import android.net.Uri;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * 
 * This represents a chat room tied to a ledge.
 */
@ParseClassName("ChatModel")
public class ChatModel extends ParseObject {

  /** Tag for logging. */
  public static final String TAG_APP = ChatModel.class.getSimpleName();

  /**
   * Plain query with no includes and no cache policy, unlike createQuery.
   */
  public static ParseQuery<ChatModel> getChatModelQuery() {
    return ParseQuery.getQuery(ChatModel.class);
  }

  /** Creates a ParseQuery with the chatter, message, read flag and ledge included. */
  private static ParseQuery<ChatModel> createQuery() {
    ParseQuery<ChatModel> chatRoomQuery = new ParseQuery<ChatModel>(ChatModel.class);
    chatRoomQuery.include("chatter");
    chatRoomQuery.include("message");
    chatRoomQuery.include("isRead");
    chatRoomQuery.include("chatForLedge");
    // CACHE_THEN_NETWORK means we will read whatever data is in cache (if there is any)
    // and then go to the network for any additional data.
    chatRoomQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
    return chatRoomQuery;
  }

  /** Creates a Uri for a chat room. */
  public Uri getUri() {
    // Builds localledge:ledgeChatRoom/<objectId>. getChatRoomId expects exactly this shape, so
    // change the two together.
    Uri.Builder builder = new Uri.Builder();
    builder.scheme("localledge");
    builder.path("ledgeChatRoom/" + getObjectId());
    return builder.build();
  }

  /**
   * Returns the chat room ID from a Uri that contains information about the chat room.
   *
   * @param uri The Uri containing information with a chatRoom.
   * @return The chat room ID.
   */
  public static String getChatRoomId(Uri uri) {
    List<String> pathSegments = uri.getPathSegments();
    // The Uri must have exactly two segments, the first being "ledgeChatRoom"; a ledge Uri or any
    // other shape throws an unchecked exception.
    if (pathSegments.size() != 2 || !"ledgeChatRoom".equals(pathSegments.get(0))) {
      throw new RuntimeException("Invalid URI for chatRoom: " + uri);
    }
    return pathSegments.get(1);
  }

  /**
   * Fetches the data for the chat room, from cache or from the server.
   *
   * @param objectId The chatRoom object ID.
   * @param callback The callback to be called when the chatRoom is available.
   */
  public static void getInBackground(String objectId,
      final GetCallback<ChatModel> callback) {
    ParseQuery<ChatModel> chatRoomQuery = createQuery();
    // Matching by objectId yields at most one chat room.
    chatRoomQuery.whereEqualTo("objectId", objectId);

    chatRoomQuery.findInBackground(new ChatModelFindCallback() {
      @Override
      protected void doneOnce(List<ChatModel> model,
          ParseException e) {
        // An empty list is turned into OBJECT_NOT_FOUND, so the caller gets either a room or an
        // exception.
        if (model != null) {
          if (model.size() < 1) {
            callback.done(null,
                new ParseException(ParseException.OBJECT_NOT_FOUND, "No"
                    + " chatRoom with id " + objectId + " was found."));
          } else {
            callback.done(model.get(0), e);
          }
        } else {
          callback.done(null, e);
        }
      }
    });
  }

  public ParseUser getChatter() {
    return getParseUser("chatter");
  }



  public void setChatter(ParseUser _user) {
    put("chatter", _user);
  }

  // =============================Chat For Ledge ===========================\\
  public void setLedge(Ledge _ledge) {
    put("chatForLedge", _ledge);
  }

  public Ledge getLedge() {
    return (Ledge) getParseObject("chatForLedge");
  }

  // ============================- MESSAGE --========================\\
  public String getMessage() {
    return getString("message");
  }

  public void setMessage(String _message) {
    // Caps the stored message at 160 characters. Longer text keeps its first 157 characters plus
    // "...", so a 200-character message is stored as 157 + 3 = 160. Text of exactly 160 characters
    // is stored unchanged.
    if (_message.length() > 160) {
      _message = _message.substring(0, 157) + "...";
    }
    put("message", _message);
  }

  // ============================== READ =============================\\

  public Boolean isRead() {
    return getBoolean("isRead");
  }

  public void setRead(Boolean isRead) {
    put("isRead", isRead);
  }

  // ============================= DISPLAY COLOR =========================\\
  public int getColor() {
    // Reads the first three entries of displayColor as red, green and blue. When the field is
    // unset, rgb(46, 69, 81) is used.
    int default_color = Color.rgb(46, 69, 81);
    List<Number> colorValues = getList("displayColor");
    if (colorValues != null) {
      return Color.rgb(colorValues.get(0).intValue(), colorValues.get(1).intValue(), colorValues
          .get(2).intValue());
    } else
      return default_color;
  }

  // This class encapsulates the boilerplate for verifying if we have
  // fetched the latest data from the network. It calls doneOnce
  // only once, with the first result or with the network error.
  private abstract static class ChatModelFindCallback implements FindCallback<ChatModel> {
    /**
     * The first done call is treated as the cache pass. A failure there is dropped because the
     * network pass is still to come.
     */
    private boolean isCachedResult = true;
    private boolean calledCallback = false;

    @Override
    public void done(List<ChatModel> models, ParseException parseException) {
      if (!calledCallback) {
        if (models != null) {
          calledCallback = true;
          doneOnce(models,
              // No error.
              null);
        }
        // There was error from the cache, so ignore.
        else if (!isCachedResult) {
          // There was an error from the network, pass it along.
          doneOnce(null, parseException);
        }
      }

      // After the first attempt (cached or otherwise), set cachedResult
      // to false;
      isCachedResult = false;
    }

    protected abstract void doneOnce(List<ChatModel> models, ParseException e);
  }
}
