/*
 * Runs the main chat screen of an XMPP client. It owns the session, the roster, the joined rooms,
 * the open chats and the file transfers, and it keeps them in step with the screen. User actions
 * arrive in onResult as numeric command ids, and timer ticks arrive in onSizeChanged. The session
 * reports protocol events through the on* callbacks, and these update shared maps such as roster,
 * rooms, chats and transfers through refreshContact. A request with a reply sets a pending flag
 * and shows the wait screen; the matching callback acts only while that flag is set. Transfers run
 * on worker threads that read their parameters from threadParams.
 */
package bridano;

import javax.microedition.lcdui.Displayable;

/**
 * One object serves as the command listener, the timer target, the session callback target and the
 * worker-thread host. Every command id a form reports comes back into onResult, and onResult
 * passes any id it does not handle to the superclass.
 */
final class ChatScreen extends ChatCanvas implements Actions, TaskHandler, ListenerTarget, ServiceHost {

  /**
   * Holds one entry per conversation with its latest line. Incoming, room and file messages update
   * it through putItem. The dialog opened by 51056 displays it, and 51238 opens the chosen entry.
   */
  private ChatList recentChats;

  /**
   * Holds the JID whose vCard was last requested. 51088 leaves it empty for the user's own card.
   * onVCard and onVCardError show a reply only when its sender matches this value or is the user.
   */
  private String vcardTarget = "";

  /**
   * Holds the cost taken from the "Now talking" callback text. It is shown again in the summary
   * when the "Charged time" message ends the call.
   */
  private String lastCostText = "";

  private Scheduler tickTimer = new Scheduler();

  private Scheduler pingTimer = new Scheduler();

  private Scheduler heartbeatTimer = new Scheduler();

  /**
   * Fires once with id 4. onConnectionLost schedules it, and connect() and disconnect() cancel it,
   * so at most one reconnect is pending.
   */
  private Scheduler reconnectTimer = new Scheduler();

  AccountSelectScreen voipCallForm;

  CallerNumberScreen callNumberForm;

  DataFormScreen registrationForm;

  /**
   * Holds the full JID asked for its software version by 51243. onVersion and onVersionError
   * ignore replies from any other sender.
   */
  private String versionTarget = "";

  private boolean versionPending;

  /**
   * Maps each bare JID to its Contact. onRoster adds entries and onSubscriptionRequest may replace
   * them, but the shown code never removes one. A removed item is kept with subscription 4
   * instead.
   */
  private KeyValueStore roster = new KeyValueStore();

  /**
   * Holds the user's own bare JID, set in onAuthenticated. onRoster drops a roster push whose
   * sender is neither empty nor this JID.
   */
  private String ownJid = "";

  /**
   * Counts connect attempts since the last onConnecting. onConnectAttempt increments it, and
   * onConnectionLost uses it to pick the back-off delay.
   */
  private int reconnectAttempts = 0;

  /**
   * Holds the time at which a delayed reconnect was scheduled. A value of 0 means no countdown,
   * and updateTitle and the one-second tick show the countdown only while it is above 0.
   */
  private long reconnectStart = 0L;

  /**
   * Holds the back-off delay in seconds chosen by onConnectionLost. updateTitle subtracts the
   * elapsed time from it to show the remaining wait.
   */
  private int reconnectDelay = 0;

  /**
   * Is true while process() is sending in-band data. The ping tick reads it.
   */
  private boolean ibbSending;

  /**
   * Maps a room's bare JID to its JoinedRoom for every room added in this run. A room joined now
   * has joinedAt above 0, and a room that was left has joinedAt 0.
   */
  private KeyValueStore rooms;

  /**
   * Saves the text box caret before the smiley or occupant picker takes the screen. 51158 and
   * 51084 insert at this position rather than at the box's current caret.
   */
  private int caretPos;

  /**
   * Acts as an in-app copy buffer. 51212, 51236, 51240 and 51241 fill it, and 51214 pastes it into
   * the text box at the caret.
   */
  private String clipboard;

  /**
   * Holds the "nick: " text that buildContactMenu takes from the selected room line. 51226 inserts
   * it into the chat field.
   */
  private String quotedNick;

  private TitledInputForm captchaForm;

  public SettingsScreen settingsScreen;

  /**
   * Is set by disconnect(). From then on onConnectionLost returns at once, so a drop that follows
   * a deliberate disconnect schedules no reconnect.
   */
  private boolean disconnected;

  /**
   * Holds the connection phase: -1 after disconnect(), 0 after a drop, 2 once connecting, 3 after
   * authentication and 4 online. updateTitle, isOnline, onRoster and the one-second tick read it.
   */
  private int state;

  /**
   * Is replaced on every connect(), which shuts down the previous session first. It is null until
   * the first connect(), and most commands dereference it.
   */
  private XmppSession2 session;

  /**
   * Holds the roster group filter. An empty string selects the first tab, which shows all
   * contacts.
   */
  private String currentGroup;

  private TextInputBox textBox;

  private ProtocolLoginForm addContactForm;

  private ListScreen occupantList;

  private AccountForm statusForm;

  private ContactViewForm contactInfo;

  private VCardForm vcardForm;

  private DataFormScreen roomConfigForm;

  private FilePickerForm fileOfferForm;

  private FileBrowserForm fileBrowser;

  private ItemList2 smileyPicker;

  private AccountEditScreen authRequestForm;

  private CreditsForm creditsScreen;

  private ErrorAlert errorScreen;

  private ContactForm removeContactForm;

  private ListScreen contactPicker;

  private AccountEditScreen2 roomJoinForm;

  private ErrorAlert messageScreen;

  private ListPickerScreen sharedStatusPicker;

  private OptionsScreen callDialog;

  private OptionList linkList;

  /**
   * Holds the contact picked for removal by 51007. 51069 acts on it after the confirmation form.
   */
  private Contact contactToRemove;

  private Contact activeContact;

  private Contact authRequestContact;

  /**
   * Is passed to each new session and set once the first roster result has arrived. After that the
   * "setmobile" message is not sent again on later roster results.
   */
  private boolean rosterLoaded;

  /**
   * Is true from call() until a callback message ends or fails the call, or until 51070 hangs up.
   * onCallbackMessage ignores all text while it is false.
   */
  private boolean callActive;

  private boolean vcardPending;

  private boolean roomConfigPending;

  private RosterList rosterList;

  private ChatForm activeChat;

  /**
   * Both tab fields and titlePanel point at the same FramedPanel, as set in the constructor and in
   * rebuildTabs. Group tabs (kind 0) and chat tabs (kind 2) are therefore entries of one panel.
   */
  private FramedPanel groupTabs;

  private FramedPanel chatTabs;

  /**
   * Maps each Contact object, not its JID, to the ChatForm that chatFor created lazily.
   * removeContact and joinRoom drop entries.
   */
  private KeyValueStore chats;

  /**
   * Maps stream session ids to transfers. Outgoing files are stored when sent, but incoming offers
   * are stored only after acceptance by 51107, so the IBB and bytestream handlers reject any sid
   * not accepted.
   */
  private KeyValueStore transfers;

  /**
   * Maps a notification id to the second at which it expires. The one-second tick removes expired
   * ids from the roster and every chat.
   */
  private KeyValueStore notificationExpiry;

  private boolean affiliationListPending;

  /**
   * Holds the affiliation list kind (1 to 4) last requested by 51045 to 51048, or -1 before any
   * request. onAffiliationList, 51051 and 51089 read it.
   */
  private int affiliationListKind;

  public String affiliationRoom;

  public OptionList affiliationList;

  /**
   * Produces notification ids; addNotification increments it before each use.
   */
  private int notificationCounter;

  /**
   * Holds the stream proxy host reported by onProxyInfo. An empty jid means no proxy is known, so
   * onFileOfferAccepted will not offer bytestreams; runService checks for an empty host.
   */
  private StreamHost proxyInfo;

  /**
   * Holds the proxy JID chosen through setProxy. When it is set, onOnline asks it for proxy
   * details instead of browsing the server's items.
   */
  private String proxyJid;

  /**
   * Hands parameters to worker threads. An entry is keyed by the Thread object, and the thread's
   * method reads it back with Platform.currentThread() and removes it, so each thread sees only
   * its own XML parameter string.
   */
  private KeyValueStore threadParams;

  private ItemList threads;

  private DiscoServerListScreen serviceBrowseForm;

  /**
   * The pending flags here work alike. Each is set when a request goes out and cleared by its
   * reply, its error or the wait screen's cancel command, and a reply that arrives while the flag
   * is clear is ignored.
   */
  private boolean discoPending;

  private boolean registerPending;

  private boolean commandPending;

  private boolean searchPending;

  private boolean searchSubmitPending;

  /**
   * Stack of PendingItem(screen, kind) used while browsing services. The kinds are 1 for the
   * server list, 2 for a discovery screen, 3 for a command form, 4 for registration, 5 for a
   * search form and 6 for search results. Replies are shown over the top entry.
   */
  private ItemList screenStack;

  private ItemList discoItems;

  private ItemList discoIdentities;

  private KeyValueStore discoFeatures;

  /**
   * Holds the node of the current discovery request. onDiscoItems passes it when it runs a command
   * node, and onDiscoError uses it to tell a node query from a top-level one.
   */
  private String discoNode;

  /**
   * Holds the node and session id of a multi-step command. onCommandResult stores them while the
   * status is "executing", and 51105 submits the next step with them.
   */
  private String commandNode;

  private String commandSession;

  private boolean registrationSubmitPending;

  /**
   * Is set to true in the constructor and read by layoutAll. Only while it is true does layoutAll
   * resize the tabs, the roster list and the chats.
   */
  private boolean showRoster;

  /**
   * Starts with the roster as content and one tab panel serving as group tabs, chat tabs and
   * title, and schedules three repeating timers. No session exists yet, so connect() must run
   * before any command that uses the session.
   */
  public ChatScreen(DisplayManager display) {
    super(display);
    new Object();
    new ItemList();
    rooms = new KeyValueStore();
    clipboard = "";
    quotedNick = "";
    currentGroup = "";
    chats = new KeyValueStore();
    transfers = new KeyValueStore();
    notificationExpiry = new KeyValueStore();
    new KeyValueStore();
    // The value -1 marks that no affiliation list has been requested yet.
    affiliationListKind = -1;
    proxyInfo = new StreamHost();
    proxyJid = "";
    threadParams = new KeyValueStore();
    threads = new ItemList();
    screenStack = new ItemList();
    discoItems = new ItemList();
    discoIdentities = new ItemList();
    discoFeatures = new KeyValueStore();
    discoNode = "";
    commandNode = "";
    commandSession = "";
    showRoster = true;
    headerBar.setAlignment(0);
    topBar.setAlignment(0);
    // updateTitle returns at once here because session is still null. The title is filled in later
    // by the setState calls that the session's callbacks trigger.
    updateTitle();
    // The roster list reports activation as 51134, which opens the selected contact. The
    // recent-chats list below reports 51238.
    rosterList = new RosterList(this, 0, 0, 51134);
    content = rosterList;
    recentChats = new ChatList(this, 0, 0, 51238);
    groupTabs = new FramedPanel(this);
    chatTabs = groupTabs;
    titlePanel = groupTabs;
    // This first entry has kind 0, and attachScreen maps kind 0 to the empty group, so the first
    // tab always means "all contacts".
    groupTabs.addEntry(Localizer.get(74), null, null, 0);
    setTitleVisible(true);
    buildMainMenuCommands();
    // Timer ids are dispatched in onSizeChanged(). Id 1 fires every second and id 2 at the configured
    // ping interval. Id 3 fires every 900000 ms (15 min), and id 4 is scheduled only by
    // onConnectionLost().
    tickTimer.scheduleRepeating(this, 1, 1000, 1000);
    pingTimer.scheduleRepeating(this, 2, SettingsStore.pingInterval, SettingsStore.pingInterval);
    heartbeatTimer.scheduleRepeating(this, 3, 900000, 900000);
  }

  /**
   * Opens a new connection from SettingsStore. It clears the byte counters and any pending
   * reconnect, replaces the old session, and consumes the stored captcha answer.
   */
  public final void connect() {
    SocketBase.resetCounters();
    // Clearing reconnectStart stops the countdown that updateTitle shows during a back-off.
    reconnectStart = 0L;
    reconnectTimer.cancel();
    String security = SettingsStore.encryption;
    // Two named account types always use "ssl_always", whatever the encryption setting holds.
    if (SettingsStore.account.equals("SyriaMoon") || SettingsStore.account.equals("Google Talk")) {
      security = "ssl_always";
    }
    // A previous session is shut down before its replacement starts, so two sessions never run
    // side by side from this screen.
    if (session != null) {
      session.shutdown();
    }
    session = new XmppSession2(this, SettingsStore.account, SettingsStore.username, SettingsStore.password, SettingsStore.host, SettingsStore.port, security, SettingsStore.compression, rosterLoaded, SettingsStore.captchaId, SettingsStore.captchaText, "", "", SettingsStore.registerNew, SettingsStore.registrationData, SettingsStore.registrationHost, SettingsStore.language);
    // A captcha answer is used for this one session's sign-in only.
    SettingsStore.captchaId = "";
    SettingsStore.captchaText = "";
    session.start();
  }

  /**
   * Cancels all four timers, marks the state -1 and shuts down the session. None of the shown code
   * schedules the repeating timers again.
   */
  public final void disconnect() {
    tickTimer.cancel();
    pingTimer.cancel();
    heartbeatTimer.cancel();
    reconnectTimer.cancel();
    reconnectStart = 0L;
    setState(-1);
    // The flag is set before shutdown, so any onConnectionLost that arrives after this point
    // returns without scheduling a reconnect.
    disconnected = true;
    if (session != null) {
      session.shutdown();
    }
  }

  /**
   * Ends the session and returns to the login screen with the given message. An empty string shows
   * none.
   */
  private void logout(String text) {
    disconnect();
    hideWait();
    MainFlow.showLogin(text);
  }

  private void setState(int state) {
    this.state = state;
    updateTitle();
  }

  /**
   * Rebuilds the tab panel from scratch. rebuildRoster refills the roster under the current
   * showOffline and sortStatus settings, and each open chat gets its tab back. 51166 and 51167
   * call this after toggling a setting.
   */
  private void rebuildTabs() {
    if (groupTabs != chatTabs) {}
    groupTabs = null;
    chatTabs = null;
    groupTabs = new FramedPanel(this);
    chatTabs = groupTabs;
    titlePanel = groupTabs;
    groupTabs.addEntry(Localizer.get(74), null, null, 0);
    // rebuildRoster runs refreshContact over every roster and room contact, so the new filter
    // settings decide who appears.
    rebuildRoster();
    ItemList keys = chats.keys();
    for (int i = 0; i < keys.size(); i++) {
      Contact contact = (Contact) keys.elementAt(i);
      chatTabs.addEntry(contact.name, null, contact, 2);
    }
    groupTabs.selectItem(0);
  }

  private void buildMainMenuCommands() {
    addCommand(51130, 23, 1);
    addCommand(51216, 92, 2);
  }

  /**
   * Writes the header or top bar from the session state. Once online it shows the user's own
   * presence text and icon, or the active contact's name and status when a chat is open.
   */
  private void updateTitle() {
    if (session == null) {
      return;
    }
    if (activeContact != null) {
      setHeader(activeContact.name, TitledRow.iconForType(activeContact.status));
      return;
    }
    String title = "";
    if (state == 4) {
      int status = session.getPresenceShow();
      String text;
      // A custom status text wins. Only when it is empty does the presence show value (1 to 5)
      // choose a localized default.
      if ((text = session.getStatusText()).length() == 0) {
        if (status == 1) {
          text = Localizer.get(144);
        } else if (status == 4) {
          text = Localizer.get(145);
        } else if (status == 3) {
          text = Localizer.get(147);
        } else if (status == 5) {
          text = Localizer.get(148);
        } else if (status == 2) {
          text = Localizer.get(146);
        }
      }
      // A show value of 6 replaces the text even when a custom status text is set.
      if (status == 6) {
        text = Localizer.get(220);
      }
      setHeader(text, TitledRow.iconForType(status));
      return;
    }
    switch (state) {
      case -1:
        title = Localizer.get(241);
        break;
      case 0:
        // Remaining seconds are reconnectDelay minus the elapsed milliseconds divided by 1000. For
        // example, a delay of 120 after 30000 ms leaves 90 seconds, which shows as "1 min."
        // because 90 / 60 = 1. A value of exactly 60 stays in seconds, since the test is strictly
        // greater than 60.
        if (reconnectStart > 0L) {
          int minutes = 0;
          int seconds;
          if ((seconds = (int) (reconnectDelay - (Platform.now() - reconnectStart) / 1000L)) < 0) {
            seconds = 0;
          }
          if (seconds > 60) {
            minutes = seconds / 60;
          }
          title = Localizer.get(253);
          if (minutes > 0) {
            title = new StringBuffer().append(title).append(" - ").append(minutes).append(" min.").toString();
          } else {
            // When the countdown has reached 0, the plain localized text is shown without a time
            // suffix.
            if (seconds <= 0) {
              break;
            }
            title = new StringBuffer().append(title).append(" - ").append(seconds).append(" sec.").toString();
          }
          break;
        }
        title = Localizer.get(107);
        break;
      case 2:
        // While registering a new account with no registration data yet, a different text is shown
        // than for a normal sign-in.
        title = Localizer.get((SettingsStore.registerNew && SettingsStore.registrationData.length() == 0) ? 186 : 221);
        break;
      case 3:
        title = Localizer.get(120);
        break;
      default:
        break;
    }
    setTopBarText(title);
    // The wait screen header mirrors the title, so the connection phase is visible while the wait
    // screen covers this canvas.
    MainFlow.waitScreen.setHeader(title);
  }

  /**
   * Dispatches every command id that the menus, forms and lists of this screen report. Several
   * cases call onResult again to chain actions, for example 51064 calls 51062 and 51086 calls
   * 51215.
   */
  public final void onResult(int command) {
    switch (command) {
      case 51003:
        buildOptionsMenu();
        setSecondPopupVisible(true);
        break;
      case 51005:
        // When the occupant list is on screen, the info shown is for the selected occupant rather
        // than the selected roster contact or open chat.
        showContactInfo(occupantList != null && getNavigator().current() == occupantList ? occupantList.selectedItem() : selectedContact());
        break;
      case 51006: {
        Contact contact;
        if ((contact = selectedContact()) != null) {
          // Opens a rename prompt filled with the current name. 51067 applies it and 51060
          // cancels.
          textBox = new TextInputBox(this, getNavigator(), Localizer.get(104), contact.name);
          textBox.addCommandById(51067, 5, 4);
          textBox.addCommandById(51060, 3, 2);
          textBox.showFrom(this);
        }
        break;
      }
      case 51007: {
        Contact contact;
        if ((contact = selectedContact()) != null) {
          contactToRemove = contact;
          // The contact is kept in contactToRemove because the confirmation reports only 51069,
          // and the selection may change before then.
          removeContactForm = new ContactForm(getNavigator(), this, contact, 51069, 51060);
          removeContactForm.show(this);
        }
        break;
      }
      case 51008:
        // Closing a chat goes through removeContact. For a room this also leaves the room and
        // drops its occupants' chats.
        removeContact(activeContact);
        break;
      case 51009:
        if (activeContact != null) {
          ChatForm chat;
          // Only the active contact's chat history is cleared. The contact itself stays in the
          // roster.
          if ((chat = (ChatForm) chats.get(activeContact)) != null) {
            chat.clearItems();
            chat.refresh();
          }
        }
        break;
      case 51011:
        settingsScreen = new SettingsScreen(getNavigator(), this, 51230);
        settingsScreen.show(this);
        break;
      case 51012:
        creditsScreen = new CreditsForm(getNavigator());
        creditsScreen.show(this);
        break;
      case 51013:
        logout("");
        break;
      case 51014:
        disconnect();
        Platform.exitApp();
        break;
      case 51015:
        Platform.hideDisplay();
        break;
      case 51016:
        // Returns to the roster by selecting the tab of the current group with no contact.
        selectTab(currentGroup, null);
        returnHere();
        break;
      case 51019:
        addContactForm = new ProtocolLoginForm(getNavigator(), this, 51077);
        addContactForm.show(this);
        break;
      case 51025:
        buildMainMenu();
        setSecondPopupVisible(true);
        break;
      case 51029: {
        // Prefills a new room form with the language setting as the room name, a fixed conference
        // server and the user part of the username as the nick.
        RoomBookmark room = new RoomBookmark();
        room.room = new StringBuffer().append("").append(SettingsStore.language).toString();
        room.server = "conference.chat.example";
        room.nick = StringUtil.getUsername(SettingsStore.username);
        roomJoinForm = new AccountEditScreen2(getNavigator(), room, this, 51081, true);
        roomJoinForm.show(getNavigator().current());
        break;
      }
      case 51030: {
        Contact contact;
        if ((contact = selectedContact()) != null) {
          String roomJid = XmppSession2.toBareJid(contact.jid);
          // Only rooms with a saved bookmark can be edited, because the form is built from that
          // bookmark.
          if (SettingsStore.rooms.containsKey(roomJid)) {
            RoomBookmark room = (RoomBookmark) SettingsStore.rooms.get(roomJid);
            roomJoinForm = new AccountEditScreen2(getNavigator(), room, this, 51081);
            roomJoinForm.show(this);
          }
        }
        break;
      }
      case 51031: {
        Contact contact;
        if ((contact = selectedContact()) != null) {
          String roomJid = contact.jid;
          if (rooms.containsKey(roomJid)) {
            JoinedRoom room = (JoinedRoom) rooms.get(roomJid);
            // The occupant list gets the room JID as its title. 51044 opens its action menu, 51082
            // opens a private chat, and refreshContact later compares that title with the room of
            // each changed occupant.
            occupantList = new ListScreen(getNavigator(), roomJid, room.occupants, this, 51044, 51082);
            occupantList.show(getNavigator().current());
          }
        }
        break;
      }
      case 51032:
        if (activeContact != null) {
          String subject = "";
          // The subject is prefilled with the last subject that onRoomMessage recorded for this
          // room, or stays empty if none is known.
          if (rooms.containsKey(activeContact.jid)) {
            subject = ((JoinedRoom) rooms.get(activeContact.jid)).subject;
          }
          textBox = new TextInputBox(this, getNavigator(), Localizer.get(101), subject);
          textBox.addCommandById(51085, 98, 4);
          textBox.addCommandById(51060, 3, 2);
          textBox.addCommandById(51214, 232, 8);
          textBox.showFrom(getNavigator().current());
        }
        break;
      // Cases 51034 to 51043 send one role or affiliation change for the selected occupant and go
      // back. Which of them is offered is decided by the menu that 51044 builds.
      case 51034: {
        Contact occupant = occupantList.selectedItem();
        session.setRoomRole(occupant.fullJid, 0, "");
        returnHere();
        break;
      }
      case 51035: {
        Contact occupant = occupantList.selectedItem();
        session.setRoomAffiliation(occupant.fullJid, occupant.realJid, 1, "");
        returnHere();
        break;
      }
      case 51036: {
        Contact occupant = occupantList.selectedItem();
        session.setRoomRole(occupant.fullJid, 2, "");
        returnHere();
        break;
      }
      case 51037: {
        Contact occupant = occupantList.selectedItem();
        session.setRoomRole(occupant.fullJid, 1, "");
        returnHere();
        break;
      }
      case 51038: {
        Contact occupant = occupantList.selectedItem();
        session.setRoomRole(occupant.fullJid, 3, "");
        returnHere();
        break;
      }
      case 51039: {
        Contact occupant = occupantList.selectedItem();
        session.setRoomRole(occupant.fullJid, 2, "");
        returnHere();
        break;
      }
      case 51040: {
        Contact occupant = occupantList.selectedItem();
        session.setRoomAffiliation(occupant.fullJid, occupant.realJid, 0, "");
        returnHere();
        break;
      }
      case 51041: {
        Contact occupant = occupantList.selectedItem();
        session.setRoomAffiliation(occupant.fullJid, occupant.realJid, 2, "");
        returnHere();
        break;
      }
      case 51042: {
        Contact occupant = occupantList.selectedItem();
        session.setRoomAffiliation(occupant.fullJid, occupant.realJid, 3, "");
        returnHere();
        break;
      }
      case 51043: {
        Contact occupant = occupantList.selectedItem();
        session.setRoomAffiliation(occupant.fullJid, occupant.realJid, 4, "");
        returnHere();
        break;
      }
      case 51044: {
        // Rebuilds the occupant action menu. The user's own role and affiliation in the room come
        // from onRoomPresence, which updates them whenever a presence carries the user's own nick.
        occupantList.getLeftMenu().clearItems();
        if (selectedContact() != null && rooms.containsKey(selectedContact().jid)) {
          JoinedRoom room = (JoinedRoom) rooms.get(selectedContact().jid);
          Contact occupant;
          if ((occupant = occupantList.selectedItem()) != null) {
            occupantList.getLeftMenu().addItemWithValue(51082, 76, 42);
            occupantList.getLeftMenu().addItemWithValue(51005, 79, 35);
            // Most actions require the user's affiliation to be at least the occupant's. For
            // example, with the user at 3 and the occupant at 4, 51034 and 51035 are not offered.
            if (room.role == 3 && room.affiliation >= occupant.affiliation) {
              occupantList.getLeftMenu().addItemWithValue(51034, 172, 49);
            }
            if (room.affiliation >= 3 && room.affiliation >= occupant.affiliation) {
              occupantList.getLeftMenu().addItemWithValue(51035, 173, 50);
            }
            if (room.role == 3 && occupant.role == 1) {
              occupantList.getLeftMenu().addItemWithValue(51036, 174, 51);
            }
            if (room.role == 3 && occupant.role > 1 && occupant.affiliation < 3 && room.affiliation >= occupant.affiliation) {
              occupantList.getLeftMenu().addItemWithValue(51037, 175, 51);
            }
            if (room.affiliation >= 3 && occupant.role < 3) {
              occupantList.getLeftMenu().addItemWithValue(51038, 176, 52);
            }
            if (room.affiliation >= 3 && occupant.role == 3 && occupant.affiliation < 3 && room.affiliation >= occupant.affiliation) {
              occupantList.getLeftMenu().addItemWithValue(51039, 177, 52);
            }
            if (room.affiliation >= 3 && occupant.affiliation != 0 && room.affiliation >= occupant.affiliation) {
              occupantList.getLeftMenu().addItemWithValue(51040, 181, 53);
            }
            if (room.affiliation >= 3 && occupant.affiliation != 2 && room.affiliation >= occupant.affiliation) {
              occupantList.getLeftMenu().addItemWithValue(51041, 178, 54);
            }
            if (room.affiliation == 4 && occupant.affiliation != 3 && room.affiliation >= occupant.affiliation) {
              occupantList.getLeftMenu().addItemWithValue(51042, 179, 55);
            }
            if (room.affiliation == 4 && occupant.affiliation != 4 && room.affiliation >= occupant.affiliation) {
              occupantList.getLeftMenu().addItemWithValue(51043, 180, 56);
            }
          }
          // The affiliation list submenu (51220) is offered at affiliation 3 or more even when no
          // occupant is selected.
          if (room.affiliation >= 3) {
            occupantList.getLeftMenu().addItemFlagged(51220, 233, true, 57);
          }
        }
        occupantList.setPopupVisible(true, 0);
        break;
      }
      case 51045: {
        Contact contact;
        if ((contact = selectedContact()) != null) {
          // Cases 51045 to 51048 request the list for one affiliation kind. The kind is stored so
          // that onAffiliationList can pick the caption and 51051 and 51089 know which affiliation
          // to write. 51090 cancels the wait.
          session.requestRoomAffiliations(contact.jid, 4);
          affiliationListPending = true;
          affiliationListKind = 4;
          showWait(Localizer.get(186), Localizer.get(105), 51090);
        }
        break;
      }
      case 51046: {
        Contact contact;
        if ((contact = selectedContact()) != null) {
          session.requestRoomAffiliations(contact.jid, 3);
          affiliationListPending = true;
          affiliationListKind = 3;
          showWait(Localizer.get(186), Localizer.get(105), 51090);
        }
        break;
      }
      case 51047: {
        Contact contact;
        if ((contact = selectedContact()) != null) {
          session.requestRoomAffiliations(contact.jid, 2);
          affiliationListPending = true;
          affiliationListKind = 2;
          showWait(Localizer.get(186), Localizer.get(105), 51090);
        }
        break;
      }
      case 51048: {
        Contact contact;
        if ((contact = selectedContact()) != null) {
          session.requestRoomAffiliations(contact.jid, 1);
          affiliationListPending = true;
          affiliationListKind = 1;
          showWait(Localizer.get(186), Localizer.get(105), 51090);
        }
        break;
      }
      case 51049:
        // The add item is always offered, and the remove item only when a list entry is selected.
        affiliationList.getLeftMenu().clearItems();
        affiliationList.getLeftMenu().addItem(51050, 95);
        if (affiliationList.getSelectedIndex() >= 0) {
          affiliationList.getLeftMenu().addItem(51051, 81);
        }
        affiliationList.setPopupVisible(true, 0);
        break;
      case 51050:
        // Asks for a JID to add to the open affiliation list. 51089 applies it and 51234 closes
        // the prompt.
        textBox = new TextInputBox(this, getNavigator(), new StringBuffer().append(Localizer.get(95)).append(" ").append(Localizer.get(52)).toString(), "");
        textBox.addCommandById(51089, 2, 4);
        textBox.addCommandById(51234, 3, 2);
        textBox.showFrom(affiliationList);
        break;
      // Removing an entry sets the JID to affiliation 0 in lists of kind 1 and 2, and to 2 in
      // lists of kind 3 and 4. affiliationListKind holds the list kind requested by 51045 to 51048.
      case 51051: {
        int affiliation = 0;
        switch (affiliationListKind) {
          case 1:
          case 2:
            affiliation = 0;
            break;
          case 3:
          case 4:
            affiliation = 2;
            break;
          default:
            break;
        }
        String jid;
        // An entry with an empty name is ignored. Otherwise it leaves the list at once, before the
        // server has answered.
        if ((jid = affiliationList.getSelectedName()).length() > 0) {
          affiliationList.removeItem(affiliationList.getSelectedIndex());
          session.addRoomAffiliation(affiliationRoom, jid, affiliation);
        }
        break;
      }
      case 51053:
        // Precondition: a contact is selected. buildChatOptionsMenu offers this only for the
        // active room when the user's affiliation there is 4. onRoomConfig shows the form.
        session.requestRoomConfig(selectedContact().jid, SettingsStore.language);
        roomConfigPending = true;
        showWait(Localizer.get(186), Localizer.get(105), 51092);
        break;
      case 51056: {
        // The recent-chats dialog reuses the shared recentChats list. 51016 returns to the roster
        // and 51238 opens the chosen conversation.
        ChatCanvas dialog = new ChatCanvas(getNavigator());
        dialog.setHeader(Localizer.get(214));
        dialog.setListener(this);
        dialog.content = recentChats;
        dialog.addCommand(51016, 74, 2);
        dialog.addCommand(51238, 212, 1);
        dialog.show(this);
        break;
      }
      case 51057:
        // The caret is saved before the picker replaces the text box, so 51158 inserts the smiley
        // where the user left off.
        caretPos = textBox.getCaretPosition();
        smileyPicker = new ItemList2(getNavigator(), Localizer.get(152), this, 51158);
        smileyPicker.show(getNavigator().current());
        break;
      case 51060:
      case 51061:
        // Detaching the listener first means the abandoned text box reports no further commands to
        // this screen.
        if (textBox != null) {
          textBox.setCommandListener(null);
        }
        returnHere();
        break;
      case 51062: {
        String text;
        // Sends the chat field's text. A room message is not echoed here; it appears only if it
        // comes back through onRoomMessage. A one-to-one message is shown at once through
        // showOutgoingMessage.
        if ((text = activeChat.getContactField().getString()).length() > 0 && activeContact != null) {
          boolean sent;
          if (activeContact.transport == 1) {
            sent = session.sendGroupchatMessage(activeContact.jid, text);
          } else if (sent = session.sendChatMessage(targetJid(activeChat, activeContact), text)) {
            showOutgoingMessage(activeContact, text);
          }
          if (sent) {
            activeChat.getContactField().setText("");
            activeChat.setHasDraft(false);
          } else {
            // When sending fails, the text stays in the field and the wait screen reports the
            // failure. 51060 dismisses it.
            showWait(Localizer.get(107), Localizer.get(129), 51060);
          }
        }
        // The draft flag is set again whenever text remains, for example after a failed send, so
        // the chat still shows the unsent text.
        if (activeChat.isExpanded()) {
          activeChat.setExpanded(false);
        }
        if (activeChat.getContactField().getString().length() > 0) {
          activeChat.setHasDraft(true);
        }
        break;
      }
      case 51064:
      case 51111: {
        // Copies the text box into the chat field. Only 51064 goes on to send through 51062, while
        // 51111 keeps the text as a draft.
        String text = textBox.getString();
        activeChat.getContactField().setText(text);
        if (activeChat.getContactField().getString().length() > 0) {
          activeChat.setHasDraft(true);
        }
        returnHere();
        // One-to-one chats get an active chat state on return. Rooms are excluded because
        // transport 1 marks a room.
        if (activeContact != null && activeContact.transport != 1) {
          session.sendActiveState(targetJid(activeChat, activeContact));
        }
        if (command == 51064) {
          onResult(51062);
        }
        break;
      }
      case 51065: {
        Contact contact;
        // Accepting clears the request marker, refreshes the views and subscribes in both
        // directions.
        if ((contact = authRequestContact) != null) {
          contact.authRequested = false;
          refreshContact(contact);
          session.sendSubscribeBoth(contact.jid);
        }
        returnHere();
        break;
      }
      case 51066: {
        Contact contact;
        // Denying clears the request marker and sends an unsubscribed reply, while the contact
        // stays in the local roster.
        if ((contact = authRequestContact) != null) {
          contact.authRequested = false;
          refreshContact(contact);
          session.sendUnsubscribed(contact.jid);
        }
        returnHere();
        break;
      }
      case 51067: {
        Contact contact = selectedContact();
        String name = textBox.getString();
        if (contact != null) {
          session.updateRosterItem(contact.jid, name, contact.group);
          // An empty name makes the local display fall back to the user part of the JID. The empty
          // name is still sent to the server.
          contact.name = name.length() > 0 ? name : XmppSession2.toUserJid(contact.jid);
          refreshContact(contact);
          returnHere();
        }
        break;
      }
      case 51068: {
        int index;
        // Nothing happens unless a status is selected. Priority 0 is sent with the chosen status.
        if ((index = sharedStatusPicker.getSelectedIndex()) >= 0) {
          ItemWithNumber status = (ItemWithNumber) sharedStatusPicker.getItem(index);
          session.setStatus(status.getNumber(), status.getLabel(), 0);
          // Every room joined in this run (joinedAt above 0) gets joinRoom again with its nick
          // after the status change.
          ItemList keys = rooms.keys();
          for (int i = 0; i < keys.size(); i++) {
            String roomJid = (String) keys.elementAt(i);
            JoinedRoom room;
            if ((room = (JoinedRoom) rooms.get(roomJid)).joinedAt > 0) {
              session.joinRoom(roomJid, room.nick);
            }
          }
          updateTitle();
          returnHere();
        }
        break;
      }
      case 51069: {
        Contact contact;
        // Confirms the removal prepared by 51007. Rooms are left and their bookmark is deleted,
        // while ordinary contacts are removed from the server roster. Subscription 4 then keeps
        // refreshContact from putting the contact back into the roster list.
        if ((contact = contactToRemove) != null) {
          removeContact(contact);
          if (contact.transport == 1) {
            String roomJid = contact.jid;
            if (rooms.containsKey(roomJid)) {
              ((JoinedRoom) rooms.get(roomJid)).joinedAt = 0;
            }
            SettingsStore.rooms.remove(roomJid);
            SettingsStore.saveSettings();
          } else {
            session.removeRosterItem(contact.jid);
          }
          rosterList.remove(contact);
          contact.subscription = 4;
          selectTab(currentGroup, null);
          returnHere();
        }
        break;
      }
      case 51070:
        // Hang-up clears callActive first, so callback messages that arrive later no longer touch
        // the dialog.
        callActive = false;
        callDialog.stopCycle();
        session.sendGtalk2voipBody("callbot@voice.example", "hangup");
        returnHere();
        break;
      case 51077: {
        // Builds the JID from the protocol chosen in the add-contact form. An empty name falls
        // back to the phone number or account. A SIP account has its "@" replaced by "%" so that
        // it fits in the user part of the gateway JID; for example "bob@host" becomes "bob%host@"
        // followed by the gateway domain.
        String protocol = addContactForm.getProtocol();
        String account = addContactForm.getUsername();
        String phone = addContactForm.getPhone();
        String name = addContactForm.getPassword();
        if (protocol.equals("Phone number") && name.length() == 0) {
          name = phone;
        } else if (protocol.equals("talkster") && name.length() == 0) {
          name = phone;
        } else if (protocol.equals("SIP phone") && name.length() == 0) {
          name = account;
        }
        String jid = "";
        if (protocol.equals("Phone number")) {
          jid = new StringBuffer().append(phone).append("@").append("gtalk2voip.com").toString();
        } else if (protocol.equals("SyriaMoon")) {
          jid = account;
        } else if (protocol.equals("Google Talk")) {
          jid = account;
        } else if (protocol.equals("Jabber")) {
          jid = account;
        } else if (protocol.equals("SIP phone")) {
          jid = new StringBuffer().append(StringUtil.replaceAll(account, "@", "%")).append("@").append("gtalk2voip.com").toString();
        }
        // A protocol that matches none of the cases leaves the JID empty, and then the form stays
        // open.
        if (jid.length() > 0) {
          session.addContactWithName(jid, name);
          returnHere();
        }
        break;
      }
      case 51078:
        // captchaForm was built with the captcha token as its title, so getTitle returns the
        // token. An empty answer is treated as failed authentication and logs out. Otherwise
        // connect() sends the answer with the next sign-in.
        SettingsStore.captchaId = captchaForm.getTitle();
        SettingsStore.captchaText = captchaForm.getInput();
        captchaForm.goBack();
        if (SettingsStore.captchaText.length() == 0) {
          onAuthFailed();
        } else {
          connect();
        }
        break;
      case 51081: {
        // Saves the bookmark first. A room that is already joined only gets its new nick through a
        // fresh join. Otherwise the room is added to the roster and joined only when the form asks
        // for it.
        RoomBookmark bookmark = roomJoinForm.getRoom();
        String roomJid;
        if ((roomJid = new StringBuffer().append(bookmark.room).append("@").append(bookmark.server).toString()).length() > 0) {
          SettingsStore.rooms.put(roomJid, bookmark);
          SettingsStore.saveSettings();
          JoinedRoom room = null;
          if (rooms.containsKey(roomJid)) {
            room = (JoinedRoom) rooms.get(roomJid);
          }
          if (room != null && room.joinedAt > 0) {
            room.nick = bookmark.nick;
            session.joinRoom(roomJid, bookmark.nick);
          } else {
            Contact contact = addRoom(roomJid, bookmark);
            if (roomJoinForm.joinNow()) {
              joinRoom(roomJid);
              if (contact != null) {
                selectTab("", contact);
              }
            }
          }
        }
        returnHere();
        break;
      }
      case 51082: {
        Contact occupant;
        // Opens or creates a private chat tab for the selected occupant.
        if ((occupant = occupantList.selectedItem()) != null) {
          selectTab("", occupant);
        }
        returnHere();
        break;
      }
      case 51083:
        // Opens the occupant list as a picker. Both selection and its command report 51084, which
        // inserts "nick: " at the saved caret.
        caretPos = textBox.getCaretPosition();
        if (activeContact != null) {
          String roomJid = activeContact.jid;
          if (rooms.containsKey(roomJid)) {
            JoinedRoom room = (JoinedRoom) rooms.get(roomJid);
            occupantList = new ListScreen(getNavigator(), roomJid, room.occupants, this, 51084, 51084);
            occupantList.addCommand(51084, 4, 1);
            occupantList.show(getNavigator().current());
          }
        }
        break;
      case 51084: {
        Contact occupant;
        if ((occupant = occupantList.selectedItem()) != null) {
          String nick = occupant.name;
          textBox.insert(new StringBuffer().append(nick).append(": ").toString(), caretPos);
        }
        occupantList.goBack();
        break;
      }
      case 51085: {
        String subject;
        if ((subject = textBox.getString()).length() > 0 && activeContact != null) {
          session.setRoomSubject(activeContact.jid, subject);
          textBox.goBack();
        }
        break;
      }
      case 51086: {
        // Quotes the selected message. A leading "[time] " is cut, and in one-to-one chats so is
        // the text up to the first ": ". For example "[12:00] bob: hi" becomes "hi" and then
        // "\"hi\" - ", which is inserted at the caret before the compose box opens.
        int index = activeChat.getSelectedIndex();
        String text = "";
        FormItem entry;
        if (index >= 0 && index < activeChat.getItemCount() && (entry = activeChat.getItem(index)) != null && entry.isActionKey(32)) {
          text = ((CollapsibleItem) entry).getText();
        }
        if (text.length() > 0) {
          int end;
          if (text.startsWith("[") && (end = text.indexOf("] ")) != -1) {
            text = text.substring(end + 2);
          }
          int separator;
          if (activeContact.transport != 1 && (separator = text.indexOf(": ")) != -1) {
            text = text.substring(separator + 2);
          }
          String quote = new StringBuffer().append("\"").append(text.trim()).append("\"").append(" - ").toString();
          activeChat.getContactField().insert(quote, activeChat.getContactField().getCaret());
          onResult(51215);
        }
        break;
      }
      case 51087:
        hideWait();
        // Cancelling clears vcardPending, so a vCard that arrives later is not shown.
        vcardPending = false;
        returnHere();
        break;
      case 51088:
        session.requestOwnVCard();
        vcardPending = true;
        // An empty target makes onVCard treat the reply as the user's own card, which opens in
        // editable form.
        vcardTarget = "";
        showWait(Localizer.get(171), Localizer.get(105), 51087);
        break;
      case 51089: {
        String jid;
        if ((jid = textBox.getString()).length() > 0) {
          // An entry already in the list is not added twice, but the affiliation change is still
          // sent with the list's kind.
          if (affiliationList.indexOfName(jid) == -1) {
            affiliationList.addItem(new MenuEntry(jid, IconSet.getIcon(27)));
          }
          session.addRoomAffiliation(affiliationRoom, jid, affiliationListKind);
          textBox.goBack();
        }
        break;
      }
      case 51090:
        hideWait();
        affiliationListPending = false;
        returnHere();
        break;
      case 51091:
        // Submits the room configuration form under its form id, which holds the room JID.
        session.setRoomConfig(roomConfigForm.getFormId(), roomConfigForm.toString());
        returnHere();
        break;
      case 51092:
        hideWait();
        roomConfigPending = false;
        returnHere();
        break;
      case 51093: {
        // The user's own server domain is added to the list of servers to browse before the list
        // opens. 51147 starts browsing and 51232 closes it.
        String domain = StringUtil.getDomain(session.getBareJid());
        SettingsStore.discoServers.put(domain, "");
        serviceBrowseForm = new DiscoServerListScreen(getNavigator(), this, 51147, 51232);
        serviceBrowseForm.show(this);
        break;
      }
      case 51094:
        // The cancel cases 51094, 51095, 51099, 51100 and 51103 clear their pending flag, so a
        // late reply is ignored, and they show the top of the browse stack again.
        hideWait();
        discoPending = false;
        getNavigator().show(topScreen().screen);
        break;
      case 51095:
        hideWait();
        registerPending = false;
        getNavigator().show(topScreen().screen);
        break;
      case 51096:
        // A registration form is submitted only when it is the top of the browse stack (kind 4).
        // 51233 cancels the wait.
        if (topScreen().kind == 4) {
          DataFormScreen form = (DataFormScreen) topScreen().screen;
          registrationSubmitPending = true;
          session.submitRegistration(form.getFormId(), form.toString());
          showWait(Localizer.get(186), Localizer.get(105), 51233);
        }
        break;
      case 51099:
        hideWait();
        commandPending = false;
        getNavigator().show(topScreen().screen);
        break;
      case 51100:
        hideWait();
        searchPending = false;
        getNavigator().show(topScreen().screen);
        break;
      case 51102:
        // A search form is submitted only when it is the top screen (kind 5).
        if (topScreen().kind == 5) {
          DataFormScreen form = (DataFormScreen) topScreen().screen;
          submitSearch(form.getFormId(), form.toString());
        }
        break;
      case 51103:
        hideWait();
        searchSubmitPending = false;
        getNavigator().show(topScreen().screen);
        break;
      case 51105:
        // The next step of a command is submitted with the stored node and session id, and only
        // when a command form is the top screen (kind 3).
        if (topScreen().kind == 3) {
          DataFormScreen form = (DataFormScreen) topScreen().screen;
          executeCommand(form.getFormId(), commandNode, "", commandSession, form.toString());
        }
        break;
      case 51106:
        // Opens a file browser at the last used directory. 51109 receives the chosen file.
        fileBrowser = new FileBrowserForm(getNavigator(), SettingsStore.defaultDir, "", false, this, 51109, 98);
        fileBrowser.show(this);
        break;
      case 51107: {
        TransferTask transfer;
        // Accepts an incoming offer only while it is still offered (state 1). The file goes to the
        // chosen directory plus the offered name. The transfer is then stored by its sid so that
        // the stream callbacks find it, and marked running (3).
        String from = (transfer = fileOfferForm.getTask()).getContact().fullJid;
        String id = transfer.getTaskId();
        String directory = fileOfferForm.getPath();
        if (from.length() > 0 && id.length() > 0 && directory.length() > 0) {
          if (transfer.getState() == 1) {
            transfer.setLocalPath(new StringBuffer().append(directory).append(transfer.getFileName()).toString());
            transfers.put(transfer.getSid(), transfer);
            transfer.setState(3);
            if (!directory.equals(SettingsStore.defaultDir)) {
              SettingsStore.defaultDir = directory;
              SettingsStore.saveSettings();
            }
            String method = "";
            boolean ibb = transfer.isFlag(0);
            boolean bytestreams = transfer.isFlag(1);
            // For transport 7, bytestreams are preferred when the offer allowed them. For every
            // other transport in-band bytestreams come first. If neither was flagged, an empty
            // method is sent.
            if (transfer.getContact().transport == 7) {
              if (!bytestreams) {
                if (ibb) {
                  method = "http://jabber.org/protocol/ibb";
                }
              } else {
                method = "http://jabber.org/protocol/bytestreams";
              }
            } else if (ibb) {
              method = "http://jabber.org/protocol/ibb";
            } else if (bytestreams) {
              method = "http://jabber.org/protocol/bytestreams";
            }
            session.acceptFileTransfer(from, id, method);
          }
          returnHere();
        }
        break;
      }
      case 51108: {
        TransferTask transfer;
        (transfer = fileOfferForm.getTask()).setState(6);
        String from = transfer.getContact().fullJid;
        String id = transfer.getTaskId();
        if (from.length() > 0 && id.length() > 0) {
          session.declineFileTransfer(from, id);
          returnHere();
        }
        break;
      }
      case 51109: {
        // The selected name is the full path. Directories end in "/" and are ignored, and a name
        // of one character or less is ignored too.
        String path = fileBrowser.getSelectedName();
        String fileName = fileBrowser.getSelectedText();
        if (!path.endsWith("/") && path.length() > 1) {
          String directory;
          if (!(directory = StringUtil.getParentPath(path)).equals(SettingsStore.defaultDir)) {
            SettingsStore.defaultDir = directory;
            SettingsStore.saveSettings();
          }
          // A new 6-character sid identifies the outgoing transfer. Asking the target for its
          // features comes first, and onFileTargetFeatures then sends the actual offer.
          String sid = StringUtil.randomAlphanumeric(6);
          TransferTask transfer = new TransferTask(sid, selectedContact(), path, fileName);
          transfers.put(sid, transfer);
          transfer.setState(1);
          session.requestDiscoInfo(transfer.getContact().fullJid, transfer.getTaskId());
          ChatForm chat;
          if ((chat = chatFor(transfer.getContact())) != null) {
            PresencePanel item;
            (item = new PresencePanel(chat, transfer)).mapAction(4, 51148);
            item.mapAction(5, 51148);
            item.mapAction(9, 51148);
            chat.addItemFromField(item);
          }
          getNavigator().show(getDisplayable());
        }
        break;
      }
      case 51110:
        if (activeChat != null) {
          int index;
          FormItem entry;
          // Cancelling sets state 6 on the selected transfer. The send and receive loops run only
          // while the state is 3, so they stop at their next chunk.
          if ((index = activeChat.getSelectedIndex()) >= 0 && (entry = activeChat.getItem(index)).isActionKey(10)) {
            ((PresencePanel) entry).getTransfer().setState(6);
          }
        }
        break;
      case 51112:
        returnHere();
        if (activeContact != null && activeContact.transport != 1) {
          session.sendActiveState(targetJid(activeChat, activeContact));
        }
        break;
      case 51113:
        // Inserts "/me " at the start of the text box, which showRoomMessage later renders as an
        // action line.
        textBox.insert("/me ", 0);
        break;
      case 51130:
        buildRosterMenu();
        setPopupVisible(true, 0);
        break;
      case 51134: {
        Contact contact;
        // In a chat the selected line's contact is used, and on the roster the selected contact. A
        // pending authorization request is answered first. A room not joined yet is joined before
        // its tab opens.
        if ((contact = activeContact != null ? activeChat.getSelectedItem() : rosterList.selectedContact()) != null) {
          if (contact.authRequested) {
            authRequestContact = contact;
            authRequestForm = new AccountEditScreen(getNavigator(), this, contact, 51065, 51066);
            authRequestForm.show(this);
            break;
          }
          if (contact.transport == 1) {
            String roomJid = contact.jid;
            JoinedRoom room;
            if (rooms.containsKey(roomJid) && (room = (JoinedRoom) rooms.get(roomJid)).joinedAt == 0) {
              joinRoom(roomJid);
            }
          }
          selectTab("", contact);
          markRead(contact);
        }
        break;
      }
      case 51135:
        // One named account type uses a shared list of preset statuses (51068). All others use the
        // status form with a priority (51162).
        if (SettingsStore.account.equals("Google Talk")) {
          sharedStatusPicker = new ListPickerScreen(getNavigator(), session.getAvailableStatuses(), session.getDndStatuses(), this, 51068, session.getPresenceShow(), session.getStatusText());
          sharedStatusPicker.show(this);
          break;
        }
        statusForm = new AccountForm(getNavigator(), this, 51162, session.getPresenceShow(), session.getStatusText(), session.getPresencePriority());
        statusForm.show(this);
        break;
      case 51144:
        if (vcardForm != null) {
          // Sends the edited own vCard as a raw IQ set.
          session.sendIqSetRaw(vcardForm.toVCard());
          returnHere();
        }
        break;
      case 51146:
        // Steps back one level in the browse stack. When the stack is empty, topScreen falls back
        // to this canvas.
        popScreen();
        getNavigator().show(topScreen().screen);
        break;
      case 51147: {
        String jid;
        if ((jid = serviceBrowseForm.getSelectedName()).length() > 0) {
          // Browsing restarts from the chosen server, with the server list as the base of the
          // stack (kind 1).
          screenStack.removeAllElements();
          pushScreen(serviceBrowseForm, 1);
          discover(jid, "");
        }
        break;
      }
      case 51148:
        if (activeChat != null) {
          int index;
          FormItem entry;
          if ((index = activeChat.getSelectedIndex()) >= 0 && (entry = activeChat.getItem(index)).isActionKey(10)) {
            TransferTask transfer;
            // Since && binds tighter than ||, a kind-1 transfer opens its file in any state, but a
            // kind-2 transfer only once it is complete (4). A kind-2 transfer still offered (1)
            // opens the accept form instead.
            if ((transfer = ((PresencePanel) entry).getTransfer()).getKind() == 1 || transfer.getKind() == 2 && transfer.getState() == 4) {
              Platform.openUrl(new StringBuffer().append("file:///").append(transfer.getLocalPath()).toString());
              break;
            }
            if (transfer.getKind() == 2 && transfer.getState() == 1) {
              fileOfferForm = new FilePickerForm(getNavigator(), transfer, SettingsStore.defaultDir, this, 51107, 51108);
              fileOfferForm.show(this);
            }
          }
        }
        break;
      case 51149:
      case 51215: {
        // Opens the compose box filled with the current draft. Rooms also get the occupant picker
        // and "/me". For one-to-one chats a composing state goes out before the box is shown.
        String draft = "";
        if (activeChat != null) {
          draft = activeChat.getContactField().getString();
        }
        textBox = new TextInputBox(this, getNavigator(), Localizer.get(77), draft);
        textBox.addCommandById(51064, 98, 4);
        textBox.addCommandById(51112, 3, 2);
        textBox.addCommandById(51111, 2, 8);
        if (SettingsStore.smileys) {
          textBox.addCommandById(51057, 152, 8);
        }
        textBox.addCommandById(51214, 232, 8);
        if (activeChat != null && activeContact.transport == 1) {
          textBox.addCommandById(51083, 100, 8);
          textBox.addCommandLabel(51113, "/me", 8);
        }
        if (activeContact != null && activeContact.transport != 1) {
          session.sendComposing(targetJid(activeChat, activeContact));
        }
        textBox.showFrom(this);
        break;
      }
      case 51158:
        if (smileyPicker != null) {
          String smiley;
          if ((smiley = smileyPicker.getSelectedText()).length() > 0) {
            // For example, with text "hi" and the caret at 2 (the end), the previous character 'i'
            // is not a space, so ":)" becomes " :) " before insertion.
            int caret = caretPos;
            String text = textBox.getString();
            // pad the smiley with spaces so it does not stick to the neighbouring words
            if (caret == 0 && text.length() == 0) {
              smiley = new StringBuffer().append(smiley).append(" ").toString();
            } else if (caret == 0 && text.length() > 0) {
              if (text.charAt(caret) != ' ') {
                smiley = new StringBuffer().append(smiley).append(" ").toString();
              }
            } else if (caret < text.length()) {
              if (text.charAt(caret) != ' ') {
                smiley = new StringBuffer().append(smiley).append(" ").toString();
              }
              if (text.charAt(caret - 1) != ' ') {
                smiley = new StringBuffer().append(" ").append(smiley).toString();
              }
            } else if (caret == text.length()) {
              if (text.charAt(caret - 1) != ' ') {
                smiley = new StringBuffer().append(" ").append(smiley).toString();
              }
              smiley = new StringBuffer().append(smiley).append(" ").toString();
            }
            textBox.insert(smiley, caret);
            smileyPicker.goBack();
          }
        }
        break;
      case 51162: {
        // The chosen status is also saved as the last status, which onOnline sends at the next
        // login.
        SettingsStore.lastStatus = statusForm.getStatus();
        SettingsStore.lastStatusText = statusForm.getStatusText();
        SettingsStore.lastStatusPriority = statusForm.getPriority();
        SettingsStore.saveSettings();
        session.setStatus(statusForm.getStatus(), statusForm.getStatusText(), statusForm.getPriority());
        // Rooms joined in this run get joinRoom again with their nick after the status change.
        ItemList keys = rooms.keys();
        for (int i = 0; i < keys.size(); i++) {
          String roomJid = (String) keys.elementAt(i);
          JoinedRoom room;
          if ((room = (JoinedRoom) rooms.get(roomJid)).joinedAt > 0) {
            session.joinRoom(roomJid, room.nick);
          }
        }
        updateTitle();
        returnHere();
        break;
      }
      case 51164:
        if (topScreen().kind == 2) {
          DiscoveryScreen browser;
          // An item with a JID is browsed deeper. Otherwise the item's name selects the action
          // (register, execute, search or join), and each action uses the browser's title as the
          // target JID.
          String jid = (browser = (DiscoveryScreen) topScreen().screen).selectedJid();
          String action = browser.getSelectedName();
          if (jid.length() > 0) {
            discover(jid, browser.selectedNode());
            break;
          }
          if (action.equals("register")) {
            String registerJid;
            if ((registerJid = browser.getTitle()).length() > 0) {
              register(registerJid);
            }
            break;
          }
          if (action.equals("execute")) {
            String commandJid;
            if ((commandJid = browser.getTitle()).length() > 0) {
              executeCommand(commandJid, discoNode, "execute", "", "");
            }
            break;
          }
          if (action.equals("search")) {
            String searchJid;
            if ((searchJid = browser.getTitle()).length() > 0) {
              search(searchJid);
            }
            break;
          }
          String roomJid;
          if (action.equals("join") && (roomJid = browser.getTitle()).length() > 0) {
            RoomBookmark room;
            (room = new RoomBookmark()).room = StringUtil.getUsername(roomJid);
            room.server = StringUtil.getDomain(roomJid);
            room.nick = StringUtil.getUsername(SettingsStore.username);
            roomJoinForm = new AccountEditScreen2(getNavigator(), room, this, 51081, true);
            roomJoinForm.show(this);
          }
        }
        break;
      case 51166:
        // Toggles the offline filter, saves it and rebuilds the tabs so that it applies at once.
        SettingsStore.showOffline = !SettingsStore.showOffline;
        SettingsStore.saveSettings();
        rebuildTabs();
        break;
      case 51167:
        SettingsStore.sortStatus = !SettingsStore.sortStatus;
        SettingsStore.saveSettings();
        rebuildTabs();
        break;
      case 51179:
        selectTab("", contactPicker.selectedItem());
        returnHere();
        break;
      case 51180:
        Alerts.stopSound();
        returnHere();
        break;
      case 51181:
        call(selectedContact());
        break;
      case 51184: {
        int index;
        FormItem entry;
        CollapsibleItem item;
        if ((index = activeChat.getSelectedIndex()) >= 0 && index < activeChat.getItemCount() && (entry = activeChat.getItem(index)).isActionKey(32) && (item = (CollapsibleItem) entry).hasItems()) {
          ItemList links = item.getItems();
          linkList = new OptionList(getNavigator(), this, 51185);
          linkList.setListener(this);
          linkList.addCommand(51237, 23, 1);
          linkList.setHeader(Localizer.get(226));
          for (int i = 0; i < links.size(); i++) {
            String link = (String) links.elementAt(i);
            String value = link;
            String label = link;
            if (link.startsWith("conference://")) {
              label = label.substring(new String("conference://").length());
            }
            linkList.addItem(new MenuEntry(value, label, IconSet.getIcon(27)));
          }
          linkList.selectItem(0);
          linkList.show(this);
        }
        break;
      }
      case 51185: {
        String link;
        // A room link opens the join form for that room, and any other link is handed to the
        // platform to open.
        if ((link = linkList.getSelectedName()).length() > 0) {
          returnHere();
          if (link.startsWith("conference://")) {
            openRoomJoin(link.substring(new String("conference://").length()));
            break;
          }
          Platform.openUrl(link);
        }
        break;
      }
      case 51189:
        voipCallForm = new AccountSelectScreen(getNavigator(), this, 51201);
        voipCallForm.show(this);
        break;
      case 51191:
        callNumberForm = new CallerNumberScreen(getNavigator(), this, 51200);
        callNumberForm.show(this);
        break;
      case 51200: {
        // Turns the number into a full JID with the gateway resource. A new contact is given
        // status 1, voice and transport 8, which are exactly the conditions call() checks before
        // it dials the phone network.
        String number;
        if ((number = callNumberForm.getNumber()).length() > 0) {
          String jid = new StringBuffer().append(number).append("@gtalk2voip.com/GTalk2VoIP").toString();
          Contact contact;
          if ((contact = findContact(jid)) == null) {
            (contact = new Contact()).fullJid = jid;
            contact.jid = XmppSession2.toBareJid(jid);
            contact.name = number;
            contact.status = 1;
            contact.voice = true;
            contact.transport = 8;
          }
          // When the form asks for it, the number is also added to the roster, and a given name is
          // stored on the server and locally.
          if (callNumberForm.isAddContactChecked()) {
            session.addContact(jid);
            String name;
            if ((name = callNumberForm.getContactName()).length() > 0) {
              contact.name = name;
              session.updateRosterItem(contact.jid, contact.name, contact.group);
              refreshContact(contact);
            }
          }
          call(contact);
        }
        break;
      }
      case 51201: {
        String number;
        if ((number = voipCallForm.getNumber()).length() > 0) {
          // Builds the same JID as 51200, but opens a chat instead of calling and sends the form's
          // message if there is one.
          String jid = new StringBuffer().append(number).append("@gtalk2voip.com/GTalk2VoIP").toString();
          Contact contact;
          if ((contact = findContact(jid)) == null) {
            (contact = new Contact()).fullJid = jid;
            contact.jid = XmppSession2.toBareJid(jid);
            contact.name = number;
            contact.status = 1;
            contact.voice = true;
            contact.transport = 8;
          }
          if (voipCallForm.isAddContactChecked()) {
            session.addContact(jid);
            String name;
            if ((name = voipCallForm.getContactName()).length() > 0) {
              contact.name = name;
              session.updateRosterItem(contact.jid, contact.name, contact.group);
              refreshContact(contact);
            }
          }
          selectTab("", contact);
          returnHere();
          String message;
          if ((message = voipCallForm.getMessage()).length() > 0) {
            session.sendChatMessage(contact.jid, message);
            showOutgoingMessage(contact, message);
          }
        }
        break;
      }
      case 51203: {
        Contact contact;
        if ((contact = selectedContact()) != null) {
          String roomJid = contact.jid;
          if (rooms.containsKey(roomJid)) {
            JoinedRoom room = (JoinedRoom) rooms.get(roomJid);
            // Opens a prompt filled with the user's current nick in the room. 51204 applies it.
            textBox = new TextInputBox(this, getNavigator(), Localizer.get(229), room.nick);
            textBox.addCommandById(51204, 5, 4);
            textBox.addCommandById(51060, 3, 2);
            textBox.showFrom(this);
          }
        }
        break;
      }
      case 51204: {
        Contact contact;
        if ((contact = selectedContact()) != null) {
          String roomJid = contact.jid;
          String nick;
          // An empty nick is ignored. A new one updates the live room, joins it again under the
          // new nick and is saved into the bookmark if one exists.
          if ((nick = textBox.getString()).length() > 0) {
            if (rooms.containsKey(roomJid)) {
              JoinedRoom room;
              (room = (JoinedRoom) rooms.get(roomJid)).nick = nick;
              session.joinRoom(roomJid, room.nick);
            }
            if (SettingsStore.rooms.containsKey(roomJid)) {
              RoomBookmark bookmark;
              (bookmark = (RoomBookmark) SettingsStore.rooms.get(roomJid)).nick = nick;
              SettingsStore.rooms.put(roomJid, bookmark);
              SettingsStore.saveSettings();
            }
            returnHere();
          }
        }
        break;
      }
      case 51212:
        if (activeChat != null) {
          int index;
          ListItem item;
          // Copies the full text of the selected chat line into the internal clipboard.
          if ((index = activeChat.getSelectedIndex()) >= 0 && index < activeChat.getItemCount() && (item = (ListItem) activeChat.getItem(index)) != null) {
            clipboard = item.getText();
          }
        }
        break;
      case 51214:
        // Pastes the internal clipboard at the text box caret. An empty clipboard does nothing.
        if (clipboard.length() > 0) {
          int caretPosition = textBox.getCaretPosition();
          textBox.getString();
          textBox.insert(clipboard, caretPosition);
        }
        break;
      case 51216:
        if (selectedContact() != null) {
          buildContactMenu();
          setPopupVisible(true, 1);
        }
        break;
      case 51220: {
        // The occupant list's title text holds the room JID. The affiliation lists are offered
        // only while the user's affiliation there is still 3 or more.
        String roomJid = occupantList.getTitleText();
        JoinedRoom room;
        if (rooms.containsKey(roomJid) && (room = (JoinedRoom) rooms.get(roomJid)).affiliation >= 3) {
          occupantList.getRightMenu().clearItems();
          occupantList.getRightMenu().addItemWithValue(51045, 182, 49);
          occupantList.getRightMenu().addItemWithValue(51046, 183, 50);
          occupantList.getRightMenu().addItemWithValue(51047, 184, 51);
          occupantList.getRightMenu().addItemWithValue(51048, 185, 52);
          occupantList.setSecondPopupVisible(true);
        }
        break;
      }
      case 51223:
        buildChatOptionsMenu();
        setSecondPopupVisible(true);
        break;
      case 51226:
        activeChat.getContactField().insert(quotedNick, activeChat.getContactField().getCaret());
        onResult(51215);
        break;
      case 51227:
        // Validates the form, stores it as registration data, builds the username as user@server
        // from the form id and the username field, and signs in with it. 51013 on the wait screen
        // logs out.
        if (registrationForm.validate()) {
          show(this);
          showWait(Localizer.get(107), Localizer.get(105), 51013, 24);
          SettingsStore.registrationData = registrationForm.toString();
          String server = registrationForm.getFormId();
          String user = StringUtil.getUsername(registrationForm.getValue("username"));
          String password = registrationForm.getValue("password");
          if (server.length() > 0 && user.length() > 0) {
            SettingsStore.username = new StringBuffer().append(user).append("@").append(server).toString();
            SettingsStore.password = password;
            SettingsStore.saveSettings();
          }
          connect();
        }
        break;
      case 51229:
        discover("pap.transport.chat.example", "");
        break;
      case 51230:
        // Settings may have changed the font size, so every view is re-fonted and laid out again.
        reloadFont();
        MainFlow.waitScreen.reloadFont();
        break;
      case 51231:
        if (topScreen().kind == 3) {
          DataFormScreen form;
          // A command form may point to another JID and node. When it does, browsing continues
          // there.
          String jid = (form = (DataFormScreen) topScreen().screen).getGotoJid();
          String node = form.getGotoNode();
          if (jid.length() > 0) {
            discover(jid, node);
          }
        }
        break;
      case 51232:
        // Closing the service browser empties the browse stack.
        screenStack.removeAllElements();
        returnHere();
        break;
      case 51233:
        hideWait();
        registrationSubmitPending = false;
        getNavigator().show(topScreen().screen);
        break;
      case 51234:
        textBox.goBack();
        break;
      case 51235:
        if (activeChat != null) {
          int index;
          FormItem entry;
          if ((index = activeChat.getSelectedIndex()) >= 0 && index < activeChat.getItemCount() && (entry = activeChat.getItem(index)).isActionKey(32)) {
            CollapsibleItem item;
            (item = (CollapsibleItem) entry).setCollapsed(!item.isCollapsed());
          }
        }
        break;
      case 51236: {
        String link;
        if ((link = linkList.getSelectedName()).length() > 0) {
          // Copies a link to the clipboard, dropping the room link prefix so that only the room
          // JID is kept.
          if (link.startsWith("conference://")) {
            link = link.substring(new String("conference://").length());
          }
          clipboard = link;
        }
        break;
      }
      case 51237: {
        KeypadMenu menu;
        (menu = linkList.getLeftMenu()).clearItems();
        menu.addItemWithValue(51185, 226, 49);
        menu.addItemWithValue(51236, 231, 50);
        linkList.setPopupVisible(true, 0);
        break;
      }
      case 51238: {
        Contact contact;
        if ((contact = recentChats.selectedItem()) != null) {
          selectTab("", contact);
          markRead(contact);
          returnHere();
        }
        break;
      }
      case 51239: {
        // Builds the contact info menu. Copying the status appears only when there is status text,
        // and the version query only when the contact is not offline (status 0).
        Contact contact = contactInfo.getContact();
        KeypadMenu menu;
        (menu = contactInfo.getLeftMenu()).clearItems();
        menu.addItemWithValue(51246, 170, 49);
        if (contact.statusText.length() > 0) {
          menu.addItemWithValue(51240, 254, 50);
        }
        menu.addItemWithValue(51241, 255, 51);
        if (contact.status != 0) {
          menu.addItemWithValue(51243, 256, 53);
        }
        contactInfo.setPopupVisible(true, 0);
        break;
      }
      case 51240:
        clipboard = contactInfo.getContact().statusText;
        break;
      case 51241: {
        // For a room occupant the real JID is copied as a bare JID when the room reveals it, and
        // otherwise the occupant's full room JID. For any other contact the bare JID is copied.
        String roomJid = XmppSession2.toBareJid(contactInfo.getContact().jid);
        if (rooms.containsKey(roomJid)) {
          if (contactInfo.getContact().realJid.length() > 0) {
            clipboard = XmppSession2.toBareJid(contactInfo.getContact().realJid);
          } else {
            clipboard = contactInfo.getContact().fullJid;
          }
        } else {
          clipboard = contactInfo.getContact().jid;
        }
        break;
      }
      case 51243:
        // Stores the queried full JID as versionTarget, which onVersion and onVersionError compare
        // with the sender.
        session.requestVersion(contactInfo.getContact().fullJid);
        versionPending = true;
        versionTarget = contactInfo.getContact().fullJid;
        showWait(Localizer.get(186), Localizer.get(105), 51245);
        break;
      case 51245:
        hideWait();
        versionPending = false;
        contactInfo.show(this);
        break;
      case 51246: {
        Contact contact;
        String jid;
        // An occupant's bare JID would be the room, so its full JID is queried instead.
        // vcardTarget records the JID that onVCard must match.
        String roomJid = XmppSession2.toBareJid(jid = (contact = contactInfo.getContact()).jid);
        if (rooms.containsKey(roomJid)) {
          jid = contact.fullJid;
        }
        session.requestVCard(jid);
        vcardPending = true;
        vcardTarget = jid;
        showWait(Localizer.get(171), Localizer.get(105), 51087);
        break;
      }
      default:
        super.onResult(command);
        break;
    }
  }

  /**
   * Applies the configured font size to the bars, menus, tabs, roster and every chat form with its
   * input field, then lays everything out again.
   */
  public final void reloadFont() {
    font = StringUtil.newFontMetrics(SettingsStore.defaultFontSize);
    headerBar.setFont(font);
    topBar.setFont(font);
    softKeys.setStyle(font);
    mainList.setFont(font);
    popupList.setFont(font);
    chatTabs.setFont(font);
    groupTabs.setFont(font);
    rosterList.setFont(font);
    ItemList keys = chats.keys();
    for (int i = 0; i < keys.size(); i++) {
      Contact contact = (Contact) keys.elementAt(i);
      ChatForm chat;
      (chat = (ChatForm) chats.get(contact)).setFont(font);
      chat.getContactField().setFont(font);
    }
    getWidth();
    getHeight();
    layoutAll();
  }

  /**
   * Responds to a screen passed in. The roster list is ignored. For the tab panel, a chat tab (one
   * with a target) opens that chat, and a group tab switches the filter and shows the roster, with
   * kind 0 meaning all groups.
   */
  public final void attachScreen(GameScreen screen) {
    if (screen == rosterList) {
      return;
    }
    int index;
    if (screen == titlePanel && (index = titlePanel.getSelectedIndex()) >= 0) {
      IconTextItem tab;
      Contact contact;
      if ((contact = (tab = (IconTextItem) titlePanel.getItem(index)).getTarget()) != null) {
        openChat(contact);
      } else {
        selectGroup(tab.getKind() == 0 ? "" : tab.getText());
        openChat(null);
      }
    }
  }

  /**
   * The roster is rebuilt only when the group actually changes, and the selection is cleared
   * because its index would no longer match.
   */
  private void selectGroup(String group) {
    if (!currentGroup.equals(group)) {
      currentGroup = group;
      rebuildRoster();
      rosterList.setSelected(-1, false);
    }
  }

  private void buildOptionsMenu() {
    popupList.clearItems();
    popupList.addItemWithValue(51088, 170, 53);
    popupList.addItemWithValue(51093, 188, 54);
    // The menu labels show the opposite of the current showOffline and sortStatus settings, since
    // choosing the item toggles them.
    popupList.addItemWithValue(51166, SettingsStore.showOffline ? 85 : 84, 56);
    popupList.addItemWithValue(51167, SettingsStore.sortStatus ? 87 : 86, 57);
  }

  private void buildMainMenu() {
    popupList.clearItems();
    popupList.addItemWithValue(51012, 6, 53);
    popupList.addItemWithValue(51011, 24, 54);
    popupList.addItemWithValue(51015, 89, 55);
    popupList.addItemWithValue(51013, 88, 56);
    popupList.addItemWithValue(51014, 25, 57);
  }

  /**
   * Precondition: activeContact is not null, since it is dereferenced at once. Room configuration
   * is offered only to users with affiliation 4 there. Rename is offered only for contacts that
   * are neither rooms nor room occupants.
   */
  private void buildChatOptionsMenu() {
    popupList.clearItems();
    Contact contact;
    if ((contact = activeContact).transport == 1) {
      popupList.addItemWithValue(51032, 101, 49);
    }
    if (contact.transport == 1) {
      String roomJid = contact.jid;
      JoinedRoom room;
      if (rooms.containsKey(roomJid) && (room = (JoinedRoom) rooms.get(roomJid)).affiliation == 4) {
        popupList.addItemWithValue(51053, 187, 50);
      }
    }
    if (contact.transport == 1) {
      popupList.addItemWithValue(51203, 229, 51);
    }
    if (contact.transport != 1 && !rooms.containsKey(XmppSession2.toBareJid(contact.jid))) {
      popupList.addItemWithValue(51006, 80, 52);
    }
    popupList.addItemWithValue(51009, 83, 57);
  }

  /**
   * Fills the contact menu in one of two modes: for the selected roster contact when no chat is
   * open, or for the active chat otherwise.
   */
  private void buildContactMenu() {
    mainList.clearItems();
    if (activeContact == null) {
      Contact contact;
      if ((contact = rosterList.selectedItem()) != null) {
        if (contact.transport != 1) {
          mainList.addItemFlagged(51005, 79, false, 49);
        }
        if (contact.voice) {
          mainList.addItemWithValue(51181, 78, 50);
        }
        // Sending a file needs the file API and a contact of transport 7, transport -1, or
        // transport 6 whose full JID lacks "/Talk.".
        if ((contact.transport == 7 || contact.transport == 6 && contact.fullJid.indexOf("/Talk.") == -1 || contact.transport == -1) && Settings.fileApiAvailable) {
          mainList.addItemWithValue(51106, 200, 51);
        }
        if (contact.transport != 1 && !rooms.containsKey(XmppSession2.toBareJid(contact.jid))) {
          mainList.addItemWithValue(51006, 80, 52);
        }
        if (contact.transport == 1) {
          mainList.addItemWithValue(51030, 97, 54);
        }
        mainList.addItemWithValue(51007, 81, 55);
      }
      return;
    }
    Contact contact = activeContact;
    // The first item sends the draft when the field has text, and otherwise opens the compose box.
    mainList.addItemWithDivider((activeChat.getContactField().getString().length() == 0) ? 51215 : 51062, (activeChat.getContactField().getString().length() == 0) ? 77 : 98, 49, true);
    int index;
    ListItem item;
    String text;
    int end;
    // Room lines start with "<nick>", after the "[time] " stamp when there is one. Selecting one
    // prepares the address used by 51226. Example: "[12:00] <bob> hi" gives "bob: ".
    if ((index = activeChat.getSelectedIndex()) >= 0 && index < activeChat.getItemCount() && (item = (ListItem) activeChat.getItem(index)) != null && (text = item.getText().substring(item.getText().startsWith("[") ? item.getText().indexOf("] ") + 2 : 0)).startsWith("<")
        && (end = text.indexOf(">")) != -1) {
      quotedNick = new StringBuffer().append(text.substring(1, end)).append(": ").toString();
      mainList.addItemWithValue(51226, 242, 50);
    }
    mainList.addItemWithValue(51212, 231, 51);
    if (contact.transport == 1) {
      mainList.addItemWithValue(51031, 99, 54);
    }
    if (activeChat.getSelectedIndex() >= 0) {
      mainList.addItemWithValue(51086, 102, 56);
    }
    if ((contact.transport == 7 || contact.transport == 6 && contact.fullJid.indexOf("/Talk.") == -1 || contact.transport == -1) && Settings.fileApiAvailable) {
      mainList.addItemWithValue(51106, 200, 57);
      int selected;
      FormItem entry;
      TransferTask transfer;
      // Cancelling is offered only for a selected transfer item that is still offered (1) or
      // running (3).
      if ((selected = activeChat.getSelectedIndex()) >= 0 && (entry = activeChat.getItem(selected)).isActionKey(10) && (transfer = ((PresencePanel) entry).getTransfer()) != null
          && (transfer.getState() == 1 || transfer.getState() == 3)) {
        mainList.addItemWithValue(51110, 211, 48);
      }
    }
    if (contact.transport != 1) {
      mainList.addItemWithValue(51005, 79, 48);
    }
    mainList.addItemFlagged(51223, 234, true, 42);
    mainList.addItemWithValue(51008, 82, 35);
  }

  /**
   * Fills the roster menu with the fixed global actions. The two submenus report 51003 and 51025.
   */
  private void buildRosterMenu() {
    mainList.clearItems();
    rosterList.selectedItem();
    mainList.addItemWithDivider(51056, 214, 49, true);
    mainList.addItemWithValue(51229, 252, 50);
    mainList.addItemWithValue(51191, 224, 51);
    mainList.addItemWithDivider(51189, 227, 52, true);
    mainList.addItemWithValue(51135, 54, 53);
    mainList.addItemWithValue(51019, 7, 54);
    mainList.addItemWithDivider(51029, 96, 55, true);
    mainList.addItemFlagged(51003, 73, true, 42);
    mainList.addItemFlagged(51025, 93, true, 35);
  }

  /**
   * Handles the one-second tick, and sends pings and heartbeats to the server. Timer id 4
   * reconnects, and any other id goes to the superclass.
   */
  public final void onSizeChanged(int id) {
    if (id == 1) {
      if (reconnectStart > 0L) {
        updateTitle();
      }
      // While connecting or authenticating (states 1 to 3), the bytes received so far are shown on
      // both the canvas and the wait screen.
      if (state > 0 && state < 4) {
        int bytes = SocketBase.getBytesReceived();
        String text = new StringBuffer().append(StringUtil.formatKilobytes(bytes)).append(" kB ").append(Localizer.get(216)).toString();
        setBottomText(text);
        MainFlow.waitScreen.setBottomText(text);
      }
      if (notificationExpiry.size() > 0) {
        ItemList keys = notificationExpiry.keys();
        int now = new Timestamp().getSeconds();
        for (int i = 0; i < keys.size(); i++) {
          int notificationId = ((Integer) keys.elementAt(i)).intValue();
          int expiry;
          // A notification is removed only once its expiry is strictly below the current second.
          // One added at second 100 gets expiry 115 and is removed at the first tick at 116 or
          // later.
          if ((expiry = ((Integer) notificationExpiry.get(new Integer(notificationId))).intValue()) < now) {
            rosterList.removeNotification(notificationId);
            ItemList chatList = chats.values();
            for (int j = 0; j < chatList.size(); j++) {
              ((ChatForm) chatList.elementAt(j)).removeNotification(notificationId);
            }
            notificationExpiry.remove(new Integer(notificationId));
          }
        }
      }
      if (dirty) {
        dirty = false;
        repaint();
      }
      // Alerts queued since the last tick are played here on the tick.
      Alerts.playPending();
      return;
    }
    if (id == 2) {
      if (isOnline()) {
        int pingState;
        // Each ping interval works as a cycle. State 0 is moved to 1 without sending anything, so
        // the first ping goes out one interval later. In state 1 a ping is sent. If the state is
        // still 3 on the next tick, the connection is treated as lost; while an in-band send runs
        // the state stays 1. Any other state skips the tick.
        if ((pingState = session.getPingState()) == 0) {
          session.setPingState(1);
        } else {
          if (pingState != 1) {
            if (pingState == 3) {
              onConnectionLost(0);
            }
            return;
          }
          if (SettingsStore.pingReconnect) {
            if (!ibbSending) {
              session.setPingState(3);
            }
            session.sendRaw(new StringBuffer().append("<iq type='get' id='").append(session.nextId())
                .append("'><ping xmlns='urn:xmpp:ping'/></iq>").toString());
          } else {
            session.sendRaw(" ");
          }
        }
      }
    } else if (id == 3) {
      if (isOnline()) {
        // While online, the heartbeat sends a presence to the callback bot JID.
        session.sendPresenceTo("callbot@voice.example");
        return;
      }
    } else {
      if (id == 4) {
        connect();
        return;
      }
      super.onSizeChanged(id);
    }
  }

  public final void onAuthFailed() {
    logout(Localizer.get(119));
  }

  /**
   * Code -11002 logs out with an error instead of retrying. Any other drop schedules connect()
   * through timer id 4 after a delay that depends on reconnectAttempts.
   */
  public final void onConnectionLost(int code) {
    if (disconnected) {
      return;
    }
    setState(0);
    if (code == -11002) {
      logout(new StringBuffer().append(Localizer.get(208)).append("\n").append(Localizer.get(275)).toString());
      return;
    }
    reconnectDelay = 0;
    // back off in growing steps, in seconds
    switch (reconnectAttempts) {
      case 0:
      case 1:
        reconnectDelay = 0;
        break;
      case 2:
        reconnectDelay = 10;
        break;
      case 3:
        reconnectDelay = 20;
        break;
      case 4:
        reconnectDelay = 40;
        break;
      case 5:
        reconnectDelay = 60;
        break;
      case 6:
        reconnectDelay = 120;
        break;
      case 7:
        reconnectDelay = 180;
        break;
      case 8:
        reconnectDelay = 300;
        break;
      case 9:
        reconnectDelay = 600;
        break;
      default:
        reconnectDelay = 900;
        break;
    }
    // For example, the fifth attempt (reconnectAttempts 4) waits 40 seconds, and the title counts
    // down from that time. With no delay, the reconnect still runs 100 ms later on the timer, and
    // no countdown is shown.
    if (reconnectDelay > 0) {
      reconnectStart = Platform.now();
      reconnectTimer.scheduleOnce(this, 4, reconnectDelay * 1000);
    } else {
      reconnectTimer.scheduleOnce(this, 4, 100);
    }
  }

  public final void onLoggedOut() {
    logout("");
  }

  /**
   * A new connection phase begins here, so the back-off count starts again from 0.
   */
  public final void onConnecting() {
    setState(2);
    reconnectAttempts = 0;
  }

  public final void onConnectAttempt() {
    reconnectAttempts++;
  }

  /**
   * Records the user's bare JID for the roster push check and clears the first-run flag once.
   */
  public final void onAuthenticated() {
    ownJid = session.getBareJid();
    setState(3);
    if (SettingsStore.firstRun) {
      SettingsStore.firstRun = false;
      SettingsStore.saveSettings();
    }
  }

  /**
   * Sends the saved presence, lists every bookmarked room, and joins again any room joined earlier
   * in this run (joinedAt above 0), as after a reconnect. Stream proxy details or server items
   * follow, then the user's own vCard. No vCard wait is pending, so onVCard ignores that reply
   * unless a request is already waiting.
   */
  public final void onOnline() {
    setState(4);
    session.goOnline(SettingsStore.lastStatus, SettingsStore.lastStatusText, SettingsStore.lastStatusPriority);
    updateTitle();
    hideWait();
    returnHere();
    setTopBarText("");
    setBottomText("");
    ItemList bookmarks = SettingsStore.rooms.values();
    for (int i = 0; i < bookmarks.size(); i++) {
      RoomBookmark bookmark = (RoomBookmark) bookmarks.elementAt(i);
      String roomJid = new StringBuffer().append(bookmark.room).append("@").append(bookmark.server).toString();
      addRoom(roomJid, bookmark);
      JoinedRoom room;
      if (rooms.containsKey(roomJid) && (room = (JoinedRoom) rooms.get(roomJid)).joinedAt > 0) {
        joinRoom(roomJid);
      }
    }
    if (proxyJid.length() > 0) {
      session.requestProxyInfo(proxyJid);
    } else {
      session.requestDiscoItems(StringUtil.getDomain(session.getBareJid()));
    }
    session.requestOwnVCard();
  }

  public final void onRoster(XmlParser iq) {
    String from = XmppSession2.toBareJid(iq.getAttribute("from"));
    // A roster push from anyone but the server (empty sender) or the user's own account is
    // ignored.
    if (iq.getAttribute("type").equals("set") && from.length() != 0 && !from.equals(ownJid)) {
      return;
    }
    XmlParser query = iq.getChild("query");
    boolean isResult = iq.getAttribute("type").equals("result");
    XmlParser item = new XmlParser();
    while (query.nextChild(item)) {
      // Items are applied only once authenticated: state 3 for the full roster, 4 for later
      // pushes. If the connection drops in the middle of the list, the rest is dropped.
      if (state < 3) {
        return;
      }
      String jid = XmppSession2.toBareJid(item.getAttribute("jid"));
      String subscription = item.getAttribute("subscription");
      String name = item.getAttribute("name");
      String group = item.getChild("group").readContent();
      Contact contact;
      if (roster.containsKey(jid)) {
        contact = (Contact) roster.get(jid);
      } else {
        (contact = new Contact()).jid = jid;
        contact.fullJid = jid;
        contact.transport = XmppSession2.classifyJid(jid);
        roster.put(jid, contact);
      }
      // A removed item gets subscription 4, which keeps it out of the roster list.
      contact.subscription = subscription.equals("remove") ? 4 : XmppSession2.parseSubscription(subscription);
      contact.name = name.length() > 0 ? name : XmppSession2.toUserJid(jid);
      contact.group = group;
      refreshContact(contact);
    }
    // After the full roster result, the callback bot is added if it is missing. The first result
    // of a run also sends "setmobile" with the user's phone and URL-encoded platform.
    if (isResult) {
      if (!roster.containsKey("callbot@voice.example")) {
        session.addContactWithName("callbot@voice.example", "");
      }
      if (!rosterLoaded) {
        String phone = SettingsStore.phone;
        String platform = StringUtil.urlEncode(Platform.getPlatform());
        session.sendGtalk2voipBody("callbot@voice.example",
            new StringBuffer().append("setmobile ").append(phone).append(" ").append(platform).toString());
      }
      rosterLoaded = true;
    }
  }

  /**
   * Returns the resource whose presence arrived last, not the one with the highest priority. Ties
   * keep the first one found, and null means there are no resources.
   */
  private static ResourcePresence bestResource(Contact contact) {
    ResourcePresence best = null;
    if (contact != null && contact.resources != null && contact.resources.size() > 0) {
      ItemList resources = contact.resources.values();
      for (int i = 0; i < resources.size(); i++) {
        ResourcePresence resource = (ResourcePresence) resources.elementAt(i);
        if (best == null || resource.time > best.time) {
          best = resource;
        }
      }
    }
    return best;
  }

  /**
   * Updates a roster contact from a presence stanza. Other senders are ignored. An "unavailable"
   * type gives status 0, and voice support is read from the caps "ext" attribute in either of two
   * element names.
   */
  public final void onPresence(XmlParser presence) {
    String from;
    String jid = XmppSession2.toBareJid(from = presence.getAttribute("from"));
    String show = presence.getChild("show").readContent();
    String statusText = presence.getChild("status").readContent();
    int status = presence.getAttribute("type").equals("unavailable") ? 0 : XmppSession2.parsePresenceShow(show);
    int priority = Platform.parseIntSafe(presence.getChild("priority").readContent());
    String ext;
    if ((ext = presence.getChild("c").getAttribute("ext")).length() == 0) {
      ext = presence.getChild("caps:c").getAttribute("ext");
    }
    boolean voice = ext.indexOf("voice-v1") != -1;
    if (roster.containsKey(jid)) {
      Contact contact = (Contact) roster.get(jid);
      // several resources online: remember each one and show the most recent
      if (!from.equals(jid) && !contact.fullJid.equals(jid) && (!contact.fullJid.equals(from) || contact.resources != null)) {
        if (contact.resources == null) {
          contact.resources = new KeyValueStore();
        }
        // The resource shown so far is saved into the map first, if it was online, so it is not
        // lost when the second resource appears.
        if (!contact.resources.containsKey(contact.fullJid) && contact.status != 0) {
          ResourcePresence previous;
          (previous = new ResourcePresence()).jid = contact.fullJid;
          previous.status = contact.status;
          previous.statusText = contact.statusText;
          previous.priority = contact.priority;
          previous.voice = contact.voice;
          previous.time = new Timestamp().getSeconds();
          contact.resources.put(previous.jid, previous);
        }
        if (status == 0) {
          contact.resources.remove(from);
        } else {
          ResourcePresence resource;
          (resource = new ResourcePresence()).jid = from;
          resource.status = status;
          resource.statusText = statusText;
          resource.priority = priority;
          resource.voice = voice;
          resource.time = new Timestamp().getSeconds();
          contact.resources.put(resource.jid, resource);
        }
        ResourcePresence best;
        if ((best = bestResource(contact)) != null) {
          from = best.jid;
          status = best.status;
          statusText = best.statusText;
          priority = best.priority;
          voice = best.voice;
        }
      }
      contact.fullJid = from;
      contact.status = status;
      contact.statusText = statusText;
      contact.priority = priority;
      contact.transport = XmppSession2.classifyJid(contact.fullJid);
      // Contacts of transport 8 or 10 always count as voice-capable, whatever their caps say.
      contact.voice = (contact.transport != 8 && contact.transport != 10) ? voice : true;
      refreshContact(contact);
    }
  }

  public final void onStatusChanged() {
    updateTitle();
  }

  /**
   * An unknown or removed requester gets a fresh contact with status 1, so it shows in the roster
   * even while offline contacts are hidden. 51134 on it opens the authorization form.
   */
  public final void onSubscriptionRequest(String from) {
    String jid = XmppSession2.toBareJid(from);
    Contact contact;
    if (!roster.containsKey(jid) || ((Contact) roster.get(jid)).subscription == 4) {
      (contact = new Contact()).jid = jid;
      contact.fullJid = from;
      contact.name = XmppSession2.toUserJid(contact.jid);
      contact.transport = XmppSession2.classifyJid(contact.fullJid);
      contact.status = 1;
      roster.put(contact.jid, contact);
    } else {
      contact = (Contact) roster.get(jid);
    }
    if (!contact.authRequested) {
      contact.authRequested = true;
      refreshContact(contact);
    }
  }

  /**
   * Messages from senders found neither in the roster nor among room occupants are dropped.
   */
  public final void onMessage(String from, String body) {
    Contact contact;
    if ((contact = findContact(from)) != null) {
      showIncomingMessage(contact, body);
    }
  }

  /**
   * The typing icon is shown only when the composing contact is the one whose chat is open.
   * onPaused clears it.
   */
  public final void onComposing(String from) {
    String jid = XmppSession2.toBareJid(from);
    if (activeContact != null && activeContact.jid.equals(jid)) {
      headerBar.setHeaderImage(IconSet.getIcon(28));
    }
  }

  public final void onPaused(String from) {
    String jid = XmppSession2.toBareJid(from);
    if (activeContact != null && activeContact.jid.equals(jid)) {
      headerBar.setHeaderImage(null);
    }
  }

  public final void onRoomPresence(XmlParser presence) {
    String from;
    String roomJid = XmppSession2.toBareJid(from = presence.getAttribute("from"));
    String nick = StringUtil.getResource(from);
    String show = presence.getChild("show").readContent();
    String statusText = presence.getChild("status").readContent();
    int status = presence.getAttribute("type").equals("unavailable") ? 0 : XmppSession2.parsePresenceShow(show);
    int priority = Platform.parseIntSafe(presence.getChild("priority").readContent());
    String ext;
    if ((ext = presence.getChild("c").getAttribute("ext")).length() == 0) {
      ext = presence.getChild("caps:c").getAttribute("ext");
    }
    boolean voice = ext.indexOf("voice-v1") != -1;
    ext.indexOf("video-v1");
    int affiliation = 0;
    int role = 0;
    String realJid = "";
    XmlParser child = new XmlParser();
    presence.resetMark();
    // Role, affiliation and real JID come from the first child "x" in the room namespace, and all
    // three stay at their empty defaults if there is none.
    while (presence.nextChild(child)) {
      if (child.readName().equals("x") && child.getAttribute("xmlns").startsWith("http://jabber.org/protocol/muc")) {
        XmlParser item;
        affiliation = XmppSession2.parseAffiliation((item = child.getChild("item")).getAttribute("affiliation"));
        role = XmppSession2.parseRole(item.getAttribute("role"));
        realJid = item.getAttribute("jid");
        break;
      }
    }
    String code = presence.getChild("x").getChild("status").getAttribute("code");
    // 1 joined, 2 left, 3 nick changed, 4 kicked, 5 banned, 0 nothing to report
    int event;
    String eventText;
    // Status codes 301, 303 and 307 on an unavailable presence give the ban, nick-change and kick
    // events, with the reason or new nick as detail. Any other unavailable presence counts as
    // leaving.
    if (status == 0) {
      if (code.equals("301")) {
        event = 5;
        eventText = presence.getChild("x").getChild("item").getChild("reason").readContent();
      } else if (code.equals("303")) {
        event = 3;
        eventText = presence.getChild("x").getChild("item").getAttribute("nick");
      } else if (code.equals("307")) {
        event = 4;
        eventText = presence.getChild("x").getChild("item").getChild("reason").readContent();
      } else {
        event = 2;
        eventText = statusText;
      }
    } else {
      event = 1;
      eventText = statusText;
    }
    if (!rooms.containsKey(roomJid)) {
      return;
    }
    JoinedRoom room = (JoinedRoom) rooms.get(roomJid);
    Contact occupant;
    // A leave from an occupant already offline, or a join from one already online, is reported as
    // event 0, so repeated presences add no extra line.
    if (room.occupants.containsKey(from)) {
      occupant = (Contact) room.occupants.get(from);
      if (event == 2 && occupant.status == 0) {
        event = 0;
      } else if (event == 1 && occupant.status != 0) {
        event = 0;
      }
    } else {
      occupant = new Contact();
    }
    occupant.jid = from;
    occupant.fullJid = from;
    occupant.name = nick;
    occupant.status = status;
    occupant.statusText = statusText;
    occupant.priority = priority;
    occupant.affiliation = affiliation;
    occupant.role = role;
    occupant.realJid = realJid;
    // Subscription 4 makes refreshContact stop before the roster list, so occupants appear only in
    // the occupant list.
    occupant.subscription = 4;
    occupant.voice = voice;
    room.occupants.put(from, occupant);
    // A presence carrying the user's own nick updates the user's role and affiliation, which the
    // occupant and chat menus test.
    if (room.nick.equals(nick)) {
      room.affiliation = affiliation;
      room.role = role;
    }
    if (event != 0) {
      if (event == 1) {
        // For a join, the detail shown is the occupant's real JID if the room reveals it.
        eventText = realJid;
      }
      showRoomEvent(roomJid, nick, event, eventText);
    }
    refreshContact(occupant);
  }

  /**
   * A subject in the message is stored on the room for the subject prompt (51032). The nick is the
   * resource part of the sender, which is empty for messages from the room itself.
   */
  public final void onRoomMessage(String from, String body, String stamp, String subject) {
    String roomJid = XmppSession2.toBareJid(from);
    if (rooms.containsKey(roomJid)) {
      JoinedRoom room;
      Contact contact = (room = (JoinedRoom) rooms.get(roomJid)).contact;
      if (subject.length() > 0) {
        room.subject = subject;
      }
      showRoomMessage(contact, StringUtil.getResource(from), body, stamp, subject);
    }
  }

  public final void onMessageError(String from, String code, String text) {
    // Known codes replace the text with a localized message. For any other code the labeled break
    // keeps the given text. The result, "[error: code] text", is shown as an incoming line from
    // the sender.
    errorText: {
      int textId;
      if (code.equals("401")) {
        textId = 130;
      } else if (code.equals("403")) {
        textId = 131;
      } else if (code.equals("404")) {
        textId = 132;
      } else if (code.equals("405")) {
        textId = 133;
      } else if (code.equals("406")) {
        textId = 134;
      } else if (code.equals("407")) {
        textId = 135;
      } else if (code.equals("409")) {
        textId = 136;
      } else {
        if (!code.equals("503")) {
          break errorText;
        }
        textId = 137;
      }
      text = Localizer.get(textId);
    }
    String message = new StringBuffer().append("[").append(Localizer.get(208))
        .append(code.length() > 0 ? new StringBuffer().append(": ").append(code).toString() : "").append("] ")
        .append(text).toString();
    onMessage(XmppSession2.toBareJid(from), message);
  }

  public final void onVCard(String from, XmlParser vcard) {
    String roomJid = XmppSession2.toBareJid(from);
    String jid;
    // Room occupants are matched by full JID and others by bare JID. A reply from the user's own
    // JID, or with no sender, counts as the user's own card. It opens editable (saved by 51144)
    // over this screen, while any other card opens read-only over the contact info.
    boolean own = (jid = rooms.containsKey(roomJid) ? from : XmppSession2.toBareJid(from)).equals(session.getBareJid()) || jid.length() == 0;
    if (vcardPending && (vcardTarget.equals(jid) || own)) {
      hideWait();
      vcardPending = false;
      vcardForm = new VCardForm(getNavigator(), this, own ? 51144 : 0, vcard);
      vcardForm.show(own ? (Displayable) this : (Displayable) contactInfo);
    }
  }

  public final void onVCardError(String from, XmlParser error) {
    String jid = XmppSession2.toBareJid(from);
    if (rooms.containsKey(XmppSession2.toBareJid(from))) {
      jid = from;
    }
    // Error replies are matched the same way as onVCard. Only a pending request shows the error.
    if (vcardPending && (vcardTarget.equals(jid) || jid.equals(session.getBareJid()) || jid.length() == 0)) {
      hideWait();
      vcardPending = false;
      showError(jid, error, this);
    }
  }

  public final void onError(String from, XmlParser error) {
    showError(from, error, this);
  }

  /**
   * The form opens over the screen that lay under the wait screen. 51091 submits it.
   */
  public final void onRoomConfig(String roomJid, XmlParser form) {
    if (roomConfigPending) {
      hideWait();
      roomConfigPending = false;
      roomConfigForm = new DataFormScreen(getNavigator(), Localizer.get(187), roomJid, form, this);
      roomConfigForm.addCommand(51091, 5, 1);
      roomConfigForm.addCommand(7566134, 3, 2);
      roomConfigForm.show(MainFlow.waitScreen.getPrevious());
    }
  }

  /**
   * Lists the JIDs of the received affiliation list in sorted order over the occupant list. 51049
   * opens its add and remove menu.
   */
  public final void onAffiliationList(String from, XmlParser list) {
    if (affiliationListPending) {
      affiliationListPending = false;
      hideWait();
      affiliationRoom = XmppSession2.toBareJid(from);
      String title = "";
      // affiliationListKind still holds the requested list kind, and that picks the caption.
      if (affiliationListKind == 4) {
        title = Localizer.get(182);
      } else if (affiliationListKind == 3) {
        title = Localizer.get(183);
      } else if (affiliationListKind == 2) {
        title = Localizer.get(184);
      } else if (affiliationListKind == 1) {
        title = Localizer.get(185);
      }
      affiliationList = new OptionList(getNavigator());
      OptionList options;
      (options = affiliationList).setListener(this);
      options.setHeader(title);
      options.addCommand(51049, 23, 1);
      ItemList jids = new ItemList();
      XmlParser item = new XmlParser();
      while (list.nextChild(item)) {
        jids.addElement(item.getAttribute("jid"));
      }
      ItemList sorted = StringUtil.sortedCopy(jids);
      for (int i = 0; i < sorted.size(); i++) {
        String jid = (String) sorted.elementAt(i);
        options.addItem(new MenuEntry(jid, IconSet.getIcon(27)));
      }
      options.show(occupantList);
    }
  }

  /**
   * Adds an incoming line, plays the message sound, and adds a notification, an unread mark and a
   * chat tab when this chat is not the open one. The view scrolls only if it was already at the
   * end.
   */
  private void showIncomingMessage(Contact contact, String text) {
    if (contact != null) {
      int width = getWidth();
      String shortName = contact.name;
      int end;
      // The label is the name up to its first space or "@". If that label takes a third of the
      // screen width or more, only its capital initial and "." are used; for example, on a
      // 240-pixel screen a 90-pixel "Alexander" becomes "A.".
      if ((end = contact.name.indexOf(" ")) != -1 || (end = contact.name.indexOf("@")) != -1) {
        shortName = contact.name.substring(0, end);
      }
      String label = font.stringWidth(shortName) < width * 1 / 3 ? shortName
          : new StringBuffer().append(shortName.substring(0, 1).toUpperCase()).append(".").toString();
      ChatForm chat;
      if ((chat = chatFor(contact)) != null) {
        String time = "";
        if (SettingsStore.timestamps) {
          time = new StringBuffer().append("[").append(new Timestamp().formatShortTime()).append("]").toString();
        }
        chat.addMessage(label, ":", 16714760, chat.getBoldFont(), time, 10066329, chat.getFont(), text, 0, chat.getFont(), isScrolledToEnd(chat), 1);
      }
      Alerts.playMessageSound();
      if (activeContact != contact) {
        MessageList list;
        if (activeContact != null) {
          list = activeChat;
        } else {
          list = rosterList;
        }
        addNotification(list, text, 51134, contact);
      }
      if (chatTabs.indexOfGroup(contact.name, contact) == -1) {
        chatTabs.addEntry(contact.name, null, contact, 2);
      }
      recentChats.putItem(contact, text, new Timestamp());
      if (activeContact != contact) {
        markUnread(contact);
      }
    }
  }

  /**
   * Adds the user's own line with the localized own label, and always scrolls to it.
   */
  private void showOutgoingMessage(Contact contact, String text) {
    ChatForm chat;
    if ((chat = chatFor(contact)) != null) {
      String time = "";
      if (SettingsStore.timestamps) {
        time = new StringBuffer().append("[").append(new Timestamp().formatShortTime()).append("]").toString();
      }
      chat.addMessage(Localizer.get(108), ":", 527615, chat.getBoldFont(), time, 10066329, chat.getFont(), text, 6710886, chat.getFont(), true, 2);
    }
  }

  /**
   * Renders a room line. A "/me " line becomes "*nick rest" and a subject change becomes a
   * localized notice, and both count as actions. Lines appear only in rooms joined now. A line
   * mentioning the user's nick that someone else sent plays a sound and marks the room unread when
   * it is not open.
   */
  private void showRoomMessage(Contact contact, String nick, String body, String stamp, String subject) {
    if (contact != null) {
      boolean action = false;
      String prefix = "";
      if (nick.length() > 0) {
        prefix = new StringBuffer().append("<").append(nick).append(">").toString();
      }
      if (body.startsWith("/me ")) {
        prefix = "";
        body = new StringBuffer().append("*").append(nick).append(" ").append(body.substring(4)).toString();
        action = true;
      }
      if (subject.length() > 0) {
        prefix = "";
        StringBuffer buffer;
        int textId;
        if (nick.length() > 0) {
          buffer = new StringBuffer().append(nick).append(" ");
          textId = 109;
        } else {
          buffer = new StringBuffer();
          textId = 110;
        }
        body = buffer.append(Localizer.get(textId)).append(" ").append(subject).toString();
        action = true;
      }
      String roomJid = contact.jid;
      if (rooms.containsKey(roomJid)) {
        JoinedRoom room = (JoinedRoom) rooms.get(roomJid);
        boolean own = nick.equals(room.nick);
        if (SettingsStore.rooms.containsKey(roomJid)) {
          SettingsStore.rooms.get(roomJid);
        }
        if (room.joinedAt > 0) {
          Timestamp time = stamp.length() > 0 ? Timestamp.parse(stamp) : new Timestamp();
          ChatForm chat;
          if ((chat = chatFor(contact)) != null) {
            int color = 0;
            // Actions and lines mentioning the user's nick get one colour. Lines stamped before
            // joinedAt (room history) and the user's own lines get a greyed colour.
            if (!action && body.indexOf(room.nick) == -1) {
              // history from before joining and own messages are greyed out
              if (time.getSeconds() > 0 && time.getSeconds() <= room.joinedAt || own) {
                color = 6710886;
              }
            } else {
              color = 4605600;
            }
            String timeText = "";
            if (SettingsStore.timestamps) {
              // The date is included only when the line is not from today.
              if (new Timestamp().formatDate().equals(time.formatDate())) {
                timeText = new StringBuffer().append("[").append(time.formatShortTime()).append("]").toString();
              } else {
                timeText = new StringBuffer().append("[").append(time.formatShortDateTime()).append("]").toString();
              }
            }
            chat.addMessage(prefix, "", color, chat.getBoldFont(), timeText, 10066329, chat.getFont(), body, color, chat.getFont(), own || isScrolledToEnd(chat),
                own ? 2 : 1);
            recentChats.putItem(contact, new StringBuffer().append(prefix).append(body).toString(), time);
          }
          if (!own && body.indexOf(room.nick) != -1) {
            Alerts.playMessageSound();
            if (activeContact != contact) {
              MessageList list;
              if (activeContact != null) {
                list = activeChat;
              } else {
                list = rosterList;
              }
              addNotification(list, body, 51134, contact);
              markUnread(contact);
            }
          }
        }
      }
      if (chatTabs.indexOfGroup(contact.name, contact) == -1) {
        chatTabs.addEntry(contact.name, null, contact, 2);
      }
    }
  }

  private void showRoomEvent(String roomJid, String nick, int event, String detail) {
    // When a room's bookmark turns off presence lines, joins, leaves and nick changes are hidden,
    // but kicks and bans are still shown.
    if (SettingsStore.rooms.containsKey(roomJid) && !((RoomBookmark) SettingsStore.rooms.get(roomJid)).showPresence && (event == 1 || event == 2 || event == 3)) {
      return;
    }
    String text = "";
    int color = 5939290;
    if (event == 1) {
      text = new StringBuffer().append(nick).append(" ").append(Localizer.get(111)).toString();
      if (detail.length() > 0) {
        text = new StringBuffer().append(text).append(" (").append(detail).append(") ").toString();
      }
      color = 5939290;
    } else if (event == 2) {
      text = new StringBuffer().append(nick).append(" ").append(Localizer.get(112)).toString();
      color = 10526810;
    } else if (event == 3) {
      // A nick change without the new nick leaves the text empty, and the check below then adds
      // nothing.
      if (detail.length() > 0) {
        text = new StringBuffer().append(nick).append(" ").append(Localizer.get(113)).append(" ").append(detail).toString();
        color = 5939290;
      }
    } else if (event == 4) {
      text = new StringBuffer().append(nick).append(" ").append(Localizer.get(114)).toString();
      if (detail.length() > 0) {
        text = new StringBuffer().append(text).append(" (").append(detail).append(") ").toString();
      }
      color = 10526810;
    } else if (event == 5) {
      text = new StringBuffer().append(nick).append(" ").append(Localizer.get(115)).toString();
      if (detail.length() > 0) {
        text = new StringBuffer().append(text).append(" (").append(detail).append(") ").toString();
      }
      color = 10526810;
    }
    JoinedRoom room;
    ChatForm chat;
    if (rooms.containsKey(roomJid) && (room = (JoinedRoom) rooms.get(roomJid)).joinedAt > 0 && text.length() > 0 && (chat = chatFor(room.contact)) != null) {
      String time = "";
      if (SettingsStore.timestamps) {
        time = new StringBuffer().append("[").append(new Timestamp().formatShortTime()).append("]").toString();
      }
      chat.addMessage("", "", color, chat.getFont(), time, 10066329, chat.getFont(), text, color, chat.getFont(), isScrolledToEnd(chat), 0);
    }
  }

  /**
   * Tells whether the selection is at or past the last line. Callers pass this result so that new
   * lines scroll into view only when the user is already at the bottom.
   */
  private static boolean isScrolledToEnd(ChatForm chat) {
    return chat != null && chat.getSelectedIndex() >= chat.getItemCount() - 1;
  }

  /**
   * Returns the contact's chat, creating and storing one on first use. The new form's height is
   * the screen minus the header, the soft keys, the tab panel when visible, and the bottom bar
   * when it has text.
   */
  private ChatForm chatFor(Contact contact) {
    ChatForm chat = null;
    if (contact != null) {
      if (activeContact != null && contact == activeContact) {
        chat = activeChat;
      } else if (chats.containsKey(contact)) {
        chat = (ChatForm) chats.get(contact);
      } else {
        (chat = new ChatForm(this, getWidth(),
            getHeight() - headerBar.getHeight() - softKeys.getHeight() - (isTitleVisible() ? chatTabs.preferredHeight() : 0) - (bottomBar.getText().length() > 0 ? bottomBar.getHeight() : 0), true,
            51184, 51235)).getContactField().mapAction(30, 51149);
        // In the input field, action 30 opens the compose box (51149), while actions 4 and 5 send
        // (51062).
        chat.getContactField().mapAction(5, 51062);
        chat.getContactField().mapAction(4, 51062);
        chats.put(contact, chat);
      }
    }
    return chat;
  }

  /**
   * Makes the contact's chat the content, or the roster when the contact is null. An empty chat
   * gets a hint chosen by whether it is a room, a phone contact (transport 8) or an offline
   * contact. Notifications about the previously open contact are cleared from the new view.
   */
  private void openChat(Contact contact) {
    // chatFor runs while activeContact still holds the old contact. Reopening the same contact
    // therefore returns the current chat.
    activeChat = chatFor(contact);
    Contact previous = activeContact;
    activeContact = contact;
    if (contact == null) {
      content = rosterList;
    } else {
      contact.unread = false;
      refreshContact(contact);
      if (contact.status > 0) {
        String roomJid = contact.jid;
        if (rooms.containsKey(roomJid)) {
          if (activeChat.getItemCount() == 0) {
            activeChat.setInputText(Localizer.get(116));
            activeChat.setInputIcon(IconSet.getIcon(25));
          } else {
            activeChat.setInputIcon(null);
            activeChat.setInputText("");
          }
        } else if (activeChat.getItemCount() == 0) {
          activeChat.setInputText(Localizer.get((contact.transport == 8) ? 279 : 225));
          activeChat.setInputIcon(IconSet.getIcon(25));
        } else {
          activeChat.setInputIcon(null);
          activeChat.setInputText("");
        }
      } else {
        if (activeChat.getItemCount() == 0) {
          activeChat.setInputIcon(null);
          activeChat.setInputText(Localizer.get(117));
        } else {
          activeChat.setInputIcon(null);
          activeChat.setInputText("");
        }
      }
      content = activeChat;
      headerBar.setHeaderImage(null);
    }
    updateTitle();
    if (notificationExpiry.size() > 0 && previous != null) {
      if (activeChat == null) {
        rosterList.clearNotifications(previous);
        return;
      }
      activeChat.clearNotifications(previous);
    }
  }

  /**
   * When showRoster is on, resizes the tabs to their preferred height and the roster and every
   * chat to the content area.
   */
  public final void layoutAll() {
    getWidth();
    getHeight();
    super.layoutAll();
    if (!showRoster) {
      return;
    }
    if (groupTabs != null) {
      groupTabs.setSize(getWidth(), groupTabs.preferredHeight());
    }
    if (chatTabs != null) {
      chatTabs.setSize(getWidth(), chatTabs.preferredHeight());
    }
    rosterList.setSize(getWidth(), contentHeight());
    ItemList list = chats.values();
    for (int i = 0; i < list.size(); i++) {
      ((ChatForm) list.elementAt(i)).setSize(getWidth(), contentHeight());
    }
  }

  /**
   * Clears old identities and features, so data from a previous node is not reused. Info is
   * requested before items so that, when replies arrive in that order, onDiscoItems finds the
   * identities and features already stored.
   */
  private void discover(String jid, String node) {
    discoPending = true;
    discoIdentities.removeAllElements();
    discoFeatures.clear();
    discoNode = node;
    showWait(Localizer.get(186), Localizer.get(105), 51094);
    session.requestDiscoInfoNode(jid, node);
    session.requestDiscoItemsNode(jid, node);
  }

  private void register(String jid) {
    registerPending = true;
    showWait(Localizer.get(186), Localizer.get(105), 51095);
    session.requestRegistration(jid);
  }

  /**
   * Sends an ad-hoc command. onCommandResult or onCommandError answers while commandPending is
   * set, and 51099 cancels the wait.
   */
  private void executeCommand(String jid, String node, String action, String sessionId, String form) {
    commandPending = true;
    showWait(Localizer.get(186), Localizer.get(105), 51099);
    session.sendCommand(jid, node, action, sessionId, form);
  }

  private void search(String jid) {
    searchPending = true;
    showWait(Localizer.get(186), Localizer.get(105), 51100);
    session.requestSearchForm(jid);
  }

  private void submitSearch(String jid, String form) {
    searchSubmitPending = true;
    session.submitSearch(jid, form);
    showWait(Localizer.get(186), Localizer.get(105), 51103);
  }

  /**
   * Pushes one contact's changes to every view that shows it: recent chats, the open contact info,
   * the open occupant list of its room, the title and the roster list. Offline contacts are hidden
   * from the lists unless showOffline is set.
   */
  private void refreshContact(Contact contact) {
    if (chats.containsKey(contact)) {
      recentChats.updateItem(contact);
    }
    if (getNavigator().current() == contactInfo && contactInfo.getContact() == contact) {
      contactInfo.showContact(contact);
    }
    String roomJid = XmppSession2.toBareJid(contact.jid);
    // The occupant list updates only while it is the current screen and shows this contact's room.
    // Offline occupants are removed from it.
    if (getNavigator().current() == occupantList && roomJid.equals(occupantList.getTitleText())) {
      RosterList list;
      int index;
      if ((index = (list = occupantList.list).indexOf(contact)) >= 0) {
        if (contact.status != 0) {
          list.replaceItem(contact, index);
        } else {
          list.removeItem(contact, index);
        }
      } else if (contact.status != 0) {
        list.insertSorted(contact);
      }
      list.refresh();
      occupantList.repaint();
    }
    if (activeContact == contact) {
      updateTitle();
    }
    // Subscription 4 marks removed contacts and room occupants, which never enter the roster list.
    if (contact.subscription == 4) {
      return;
    }
    int index;
    if ((index = rosterList.indexOf(contact)) >= 0) {
      if (!SettingsStore.showOffline && contact.status == 0) {
        rosterList.removeItem(contact, index);
      } else {
        rosterList.replaceItem(contact, index);
      }
    } else if (SettingsStore.showOffline || contact.status != 0) {
      rosterList.insertSorted(contact);
    }
    rosterList.refresh();
  }

  private void showError(String jid, XmlParser error, Displayable parent) {
    errorScreen = new ErrorAlert(getNavigator(), jid, error);
    errorScreen.show(parent);
  }

  /**
   * Takes a file offer only if the file API exists, the sid and name are set, the size is not 0
   * and the sender is known; anything else gets a bad-request reply. The stream-method field must
   * allow in-band bytestreams or bytestreams, and bytestreams are not accepted from room
   * occupants. State 1 marks the offer as waiting for the user.
   */
  public final void onFileOffer(String from, String id, XmlParser offer) {
    String sid = offer.getAttribute("id");
    String name = baseName(offer.getChild("file").getAttribute("name"));
    int size = Platform.parseIntSafe(offer.getChild("file").getAttribute("size"));
    Contact contact = findContact(from);
    if (!Settings.fileApiAvailable) {
      session.sendBadRequest(from, id);
      return;
    }
    if (sid.length() != 0 && name.length() != 0 && size != 0 && contact != null) {
      TransferTask transfer = new TransferTask(sid, contact, name, size, id);
      XmlParser form = offer.getChild("feature").getChild("x");
      XmlParser field = new XmlParser();
      while (form.nextChild(field)) {
        if (field.getAttribute("var").equals("stream-method")) {
          XmlParser option = new XmlParser();
          boolean ibb = false;
          boolean bytestreams = false;
          while (field.nextChild(option)) {
            if (option.getChild("value").readContent().equals("http://jabber.org/protocol/ibb")) {
              ibb = true;
            } else if (option.getChild("value").readContent().equals("http://jabber.org/protocol/bytestreams")
                && !rooms.containsKey(XmppSession2.toBareJid(transfer.getContact().fullJid))) {
              bytestreams = true;
            }
          }
          if (!ibb && !bytestreams) {
            continue;
          }
          transfer.setState(1);
          // When both methods are allowed, only the in-band flag is set.
          if (ibb) {
            transfer.setFlag(0);
          } else if (bytestreams) {
            transfer.setFlag(1);
          }
          ChatForm chat;
          if ((chat = chatFor(transfer.getContact())) != null) {
            PresencePanel item;
            (item = new PresencePanel(chat, transfer)).mapAction(4, 51148);
            item.mapAction(5, 51148);
            item.mapAction(9, 51148);
            chat.addItemFromField(item);
          }
          MessageList list;
          // The chat gets a notification when another contact's chat is open, and the roster gets
          // one when no chat is open. If the offer comes from the open chat, no notification is
          // added, since its progress item already shows there.
          if (activeContact != null && activeContact != contact) {
            contact.unread = true;
            refreshContact(contact);
            list = activeChat;
          } else {
            if (activeContact != null) {
              return;
            }
            contact.unread = true;
            refreshContact(contact);
            list = rosterList;
          }
          addNotification(list, Localizer.get(196), 51134, contact);
          return;
        }
      }
      session.sendBadRequest(from, id);
      return;
    }
    session.sendBadRequest(from, id);
  }

  /**
   * Keeps only the part after the last "/" or "\" so that an offered name cannot pick a directory.
   * For example "a/b\\c.txt" gives "c.txt", and "../.." gives "..", which becomes "".
   */
  private static String baseName(String name) {
    int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    String base = name.substring(cut + 1);
    return base.equals(".") || base.equals("..") ? "" : base;
  }

  /**
   * Opens the output file for an accepted incoming transfer. On success the transfer runs (3) and
   * a result is sent; if the file cannot be opened it fails (5) with error 5. An unknown sid gets
   * error 2.
   */
  public final void onIbbOpen(String from, String id, XmlParser open) {
    String sid = open.getAttribute("sid");
    if (transfers.containsKey(sid)) {
      TransferTask transfer;
      if ((transfer = (TransferTask) transfers.get(sid)).openWriter() != 0) {
        transfer.setState(5);
        transfer.releaseResources();
        session.sendIqError(from, id, 5);
        return;
      }
      transfer.setState(3);
      session.sendIqResult(from, id);
      return;
    }
    session.sendIqError(from, id, 2);
  }

  public final void onIbbData(String from, String id, XmlParser data, boolean acknowledge) {
    String sid = data.getAttribute("sid");
    String encoded;
    (encoded = data.readContent()).length();
    byte[] bytes;
    // The chunk is decoded before the sid is checked, and its bytes are written and added to the
    // progress only while the transfer is running (3).
    int length = (bytes = Base64.decode(encoded)).length;
    if (transfers.containsKey(sid) && ((TransferTask) transfers.get(sid)).getState() == 3) {
      TransferTask transfer;
      (transfer = (TransferTask) transfers.get(sid)).getWriter().write(bytes, 0, length);
      transfer.setProgress(transfer.getProgress() + length);
      // A chunk is acknowledged only when the caller asks for it. An unknown sid, or a transfer no
      // longer running (cancelled), gets a data error instead.
      if (acknowledge) {
        session.sendIqResult(from, id);
      }
    } else {
      session.sendMessageError(from, id, 2);
    }
  }

  public final void onIbbClose(String from, String id, XmlParser close) {
    String sid = close.getAttribute("sid");
    if (transfers.containsKey(sid)) {
      TransferTask transfer;
      // The transfer counts as complete (4) only when the bytes received equal the offered size.
      // Files are released either way, and the close is acknowledged.
      if ((transfer = (TransferTask) transfers.get(sid)).getSize() == transfer.getProgress()) {
        transfer.setState(4);
      }
      transfer.releaseResources();
      session.sendIqResult(from, id);
      return;
    }
    session.sendIqError(from, id, 2);
  }

  public final void onFileOfferAccepted(String from, String id, XmlParser result) {
    ItemList list = transfers.values();
    int i = 0;
    while (i < list.size()) {
      TransferTask transfer;
      // Only the first transfer with this id is handled, and only while it waits for the answer
      // (1): a transfer cancelled meanwhile gets error 2.
      if (!(transfer = (TransferTask) list.elementAt(i)).getTaskId().equals(id) || transfer.getState() != 1) {
        i++;
        continue;
      }
      XmlParser form = result.getChild("feature").getChild("x");
      XmlParser field = new XmlParser();
      while (form.nextChild(field)) {
        if (field.getAttribute("var").equals("stream-method")) {
          if (field.getChild("value").readContent().equals("http://jabber.org/protocol/ibb")) {
            transfer.setState(3);
            // IBB is opened with block size 2048, the same size process() reads.
            session.openIbbStream(transfer.getContact().fullJid, transfer.getTaskId(), transfer.getSid(), 2048);
            return;
          }
          // Bytestreams are offered only when a stream proxy is known. In that case the peer is
          // sent the proxy's host details.
          if (proxyInfo.jid.length() > 0 && field.getChild("value").readContent().equals("http://jabber.org/protocol/bytestreams")) {
            session.sendStreamHostOffer(transfer.getContact().fullJid, transfer.getTaskId(), transfer.getSid(), proxyInfo.jid, proxyInfo.host, proxyInfo.port, proxyInfo.zeroconf);
            return;
          }
        }
      }
      // When no usable method was chosen, the loop ends, and the error below is sent. The same
      // error goes out when no transfer matches the id.
      break;
    }
    session.sendIqError(from, id, 2);
  }

  /**
   * Marks every transfer with this id. A refusal (forbidden or "Declined") gets state 2, an
   * unsupported feature gets state 7, and any other error gets state 5. Resources are released in
   * each case.
   */
  public final void onFileOfferError(String id, XmlParser error) {
    ItemList list = transfers.values();
    for (int i = 0; i < list.size(); i++) {
      TransferTask transfer;
      if ((transfer = (TransferTask) list.elementAt(i)).getTaskId().equals(id)) {
        if (error.getChild("forbidden").toString().length() <= 0 && !error.readContent().equals("Declined")) {
          if (error.getChild("feature-not-implemented")
              .toString().length() > 0) {
            transfer.setState(7);
          } else {
            transfer.setState(5);
          }
        } else {
          transfer.setState(2);
        }
        transfer.releaseResources();
      }
    }
  }

  /**
   * Once the peer accepts the in-band stream, the first transfer with this id runs (3) and its
   * sending thread starts.
   */
  public final void onIbbOpened(String id) {
    ItemList list = transfers.values();
    for (int i = 0; i < list.size(); i++) {
      TransferTask transfer;
      if ((transfer = (TransferTask) list.elementAt(i)).getTaskId().equals(id)) {
        transfer.setState(3);
        startSendThread(transfer);
        return;
      }
    }
  }

  /**
   * The WorkerThread gets the transfer directly, while the threadParams entry it writes is keyed
   * by a fixed string rather than by the thread.
   */
  private void startSendThread(TransferTask transfer) {
    threadParams.put("fileTransferSendThread", "");
    Thread thread = new WorkerThread(this, transfer);
    threads.addElement(thread);
    thread.start();
  }

  /**
   * Sends the file in 2048-byte base64 chunks with a one-second pause after each, so a 102400-byte
   * file takes about 50 seconds. The loop ends at end of file or when the state leaves 3 through
   * cancel. A failed send marks the transfer failed (5), while the other endings close the stream.
   */
  public final void process(TransferTask transfer) {
    if (transfer.openReader() != 0) {
      transfer.setState(5);
      transfer.releaseResources();
      return;
    }
    byte[] buffer = new byte[2048];
    ibbSending = true;
    int read;
    while (transfer.getState() == 3 && (read = transfer.getReader().read(buffer, 0, 2048)) > 0) {
      char[] encoded = Base64.encode(buffer, read);
      if (!session.sendIbbData(transfer.getContact().fullJid, transfer.getTaskId(), transfer.getSid(), transfer.nextSequence(), new String(encoded))) {
        transfer.setState(5);
        transfer.releaseResources();
        ibbSending = false;
        return;
      }
      transfer.setProgress(transfer.getProgress() + read);
      Platform.sleep(1000);
    }
    ibbSending = false;
    // Only a transfer still running is marked complete (4). A cancelled one keeps its state but
    // its stream is still closed.
    if (transfer.getState() == 3) {
      transfer.setState(4);
    }
    finishIbb(transfer);
  }

  private void finishIbb(TransferTask transfer) {
    transfer.releaseResources();
    session.closeIbbStream(transfer.getContact().fullJid, transfer.getTaskId(), transfer.getSid());
  }

  /**
   * The wait screen reports the given command when it is dismissed. Each caller uses its own
   * cancel case to clear the matching pending flag.
   */
  private void showWait(String title, String text, int command) {
    MainFlow.waitScreen.setHeader(title);
    MainFlow.waitScreen.setText(text);
    MainFlow.waitScreen.setListener(this, command);
    MainFlow.waitScreen.setBottomText("");
    MainFlow.waitScreen.show(this);
  }

  private void showWait(String title, String text, int command, int key) {
    MainFlow.waitScreen.setHeader(title);
    MainFlow.waitScreen.setText(text);
    MainFlow.waitScreen.setListenerWithCommand(this, command, key);
    MainFlow.waitScreen.setBottomText("");
    MainFlow.waitScreen.show(this);
  }

  /**
   * Stops the wait screen's cycle.
   */
  private static void hideWait() {
    MainFlow.waitScreen.stopCycle();
  }

  /**
   * In a chat the selected contact is the open one, and on the roster it is the highlighted entry,
   * which may be null.
   */
  private Contact selectedContact() {
    return activeContact == null ? rosterList.selectedItem() : activeContact;
  }

  /**
   * Back in a chat returns to the roster (51016). Back on the roster does nothing here.
   */
  public final void onBackKey() {
    if (activeContact != null) {
      onResult(51016);
    }
  }

  /**
   * Selects the tab for a group, or for a contact's chat, adding the chat tab if missing. An empty
   * group selects index 0, the all-contacts tab. An unknown group gives -1, and then nothing is
   * selected.
   */
  private void selectTab(String group, Contact contact) {
    int index;
    if (contact == null) {
      if (titlePanel != groupTabs) {
        titlePanel = groupTabs;
        titlePanel.setSize(getWidth(), titlePanel.preferredHeight());
      }
      index = group.length() == 0 ? 0 : titlePanel.indexOfGroup(group, null);
    } else {
      if (titlePanel != chatTabs) {
        titlePanel = chatTabs;
        titlePanel.setSize(getWidth(), titlePanel.preferredHeight());
      }
      if ((index = titlePanel.indexOfGroup(contact.name, contact)) == -1) {
        index = chatTabs.addEntry(contact.name, null, contact, 2);
      }
    }
    if (index >= 0) {
      titlePanel.selectItem(index);
    }
  }

  /**
   * Empties the roster list and refills it through refreshContact, so the current filter settings
   * decide each contact's place. Room contacts are added after the roster contacts.
   */
  private void rebuildRoster() {
    rosterList.clearItems();
    rosterList.setSelected(-1, false);
    ItemList contacts = roster.values();
    for (int i = 0; i < contacts.size(); i++) {
      refreshContact((Contact) contacts.elementAt(i));
    }
    ItemList records = rooms.values();
    for (int i = 0; i < records.size(); i++) {
      JoinedRoom room;
      if ((room = (JoinedRoom) records.elementAt(i)).contact != null) {
        refreshContact(room.contact);
      }
    }
  }

  public final void onProxyInfo(XmlParser streamhost) {
    proxyInfo.jid = streamhost.getAttribute("jid");
    proxyInfo.host = streamhost.getAttribute("host");
    proxyInfo.port = streamhost.getAttribute("port");
    proxyInfo.zeroconf = streamhost.getAttribute("zeroconf");
  }

  /**
   * Stores the proxy JID for later logins and asks it at once for its host details, so session
   * must exist when this is called.
   */
  public final void setProxy(String proxyJid) {
    this.proxyJid = proxyJid;
    session.requestProxyInfo(proxyJid);
  }

  /**
   * Packs the JID and IQ id as escaped XML into threadParams for a new BackgroundTask thread.
   * onProxyNotify, running on that thread, reads them back by its own thread key. Escaping keeps
   * the values parseable.
   */
  public final void onStreamhostNotify(String jid, String iqId) {
    String params = new StringBuffer().append("<param><jid>").append(StringUtil.escapeXml(jid)).append("</jid><iqId>").append(StringUtil.escapeXml(iqId))
        .append("</iqId></param>").toString();
    Thread thread = new BackgroundTask(this);
    threadParams.put(thread, params);
    threads.addElement(thread);
    thread.start();
  }

  public final void onProxyNotify() {
    String params = (String) threadParams.get(Platform.currentThread());
    threadParams.remove(Platform.currentThread());
    XmlParser parser;
    (parser = new XmlParser()).reset(params.toCharArray(), 0, params.length());
    String iqId = parser.getChild("iqId").readContent();
    TransferTask transfer;
    if ((transfer = findTransfer(iqId)) == null) {
      return;
    }
    // The cancelled flag is set by runService when it offered the user's own proxy. Such a
    // transfer receives through that proxy. Otherwise this side sends: it connects to the proxy
    // and asks for the stream to be activated.
    if (transfer.isCancelled()) {
      receiveViaProxy(iqId, transfer);
      return;
    }
    String selfJid = session.getFullJid();
    if (transfer.openStream(proxyInfo.host, proxyInfo.port, transfer.getSid(), selfJid, transfer.getContact().fullJid) == 0) {
      session.activateBytestream(proxyInfo.jid, transfer.getTaskId(), transfer.getSid(), transfer.getContact().fullJid);
      return;
    }
    transfer.setState(5);
    transfer.releaseResources();
  }

  /**
   * Starts a ListenerThread whose serve() sends the file once the proxy has activated the stream.
   */
  public final void onProxyActivated(String jid, String iqId) {
    String params = new StringBuffer().append("<param><fjid>").append(StringUtil.escapeXml(jid)).append("</fjid><iqId>").append(StringUtil.escapeXml(iqId))
        .append("</iqId></param>").toString();
    Thread thread = new ListenerThread(this);
    threadParams.put(thread, params);
    threads.addElement(thread);
    thread.start();
  }

  /**
   * Sends the file over the activated bytestream in chunks of up to 2048 bytes, without the pause
   * used for in-band sending. It stops at end of file or when the transfer leaves state 3.
   */
  public final void serve() {
    String params = (String) threadParams.get(Platform.currentThread());
    threadParams.remove(Platform.currentThread());
    XmlParser parser;
    (parser = new XmlParser()).reset(params.toCharArray(), 0, params.length());
    TransferTask transfer;
    if ((transfer = findTransfer(parser.getChild("iqId").readContent())) == null) {
      return;
    }
    if (transfer.isCancelled()) {
      return;
    }
    if (transfer.openReader() != 0) {
      transfer.setState(5);
      transfer.releaseResources();
      return;
    }
    transfer.setState(3);
    int read;
    while (transfer.getState() == 3 && (read = transfer.getReader().read(transfer.getBuffer(), 0, 2048)) > 0) {
      transfer.getConnection().write(transfer.getBuffer(), 0, read);
      transfer.setProgress(transfer.getProgress() + read);
    }
    if (transfer.getState() == 3) {
      transfer.setState(4);
    }
    transfer.releaseResources();
  }

  /**
   * Returns the first transfer whose task id matches, or null.
   */
  private TransferTask findTransfer(String id) {
    ItemList list = transfers.values();
    for (int i = 0; i < list.size(); i++) {
      TransferTask transfer;
      if ((transfer = (TransferTask) list.elementAt(i)).getTaskId().equals(id)) {
        return transfer;
      }
    }
    return null;
  }

  /**
   * The stream host offer is serialized into threadParams as XML, so that runService can parse it
   * on its own ServiceThread.
   */
  public final void onBytestreamInitiate(String jid, String iqId, XmlParser query) {
    String params = new StringBuffer().append("<param><fjid>").append(StringUtil.escapeXml(jid)).append("</fjid><iqId>").append(StringUtil.escapeXml(iqId))
        .append("</iqId><fxml>").append(query.toString()).append("</fxml></param>").toString();
    Thread thread = new ServiceThread(this);
    threadParams.put(thread, params);
    threads.addElement(thread);
    thread.start();
  }

  /**
   * Tries each offered stream host in order. The first that connects is reported as used, and the
   * file is received until the bytes reach the offered size. A read of -1 stops, and a read of 0
   * waits 100 ms. An unknown sid gets error 8.
   */
  public final void runService() {
    String params = (String) threadParams.get(Platform.currentThread());
    threadParams.remove(Platform.currentThread());
    XmlParser parser;
    (parser = new XmlParser()).reset(params.toCharArray(), 0, params.length());
    String from = parser.getChild("fjid").readContent();
    String iqId = parser.getChild("iqId").readContent();
    XmlParser query = new XmlParser();
    parser.getChild("fxml").nextChild(query);
    String sid = query.getAttribute("sid");
    if (!transfers.containsKey(sid)) {
      session.sendIqError(from, iqId, 8);
      return;
    }
    TransferTask transfer = (TransferTask) transfers.get(sid);
    XmlParser streamhost = new XmlParser();
    while (query.nextChild(streamhost)) {
      if (streamhost.readName().equals("streamhost")) {
        String hostJid = streamhost.getAttribute("jid");
        String host = streamhost.getAttribute("host");
        String port = streamhost.getAttribute("port");
        streamhost.getAttribute("zeroconf");
        String selfJid = session.getFullJid();
        if (transfer.openStream(host, port, transfer.getSid(), transfer.getContact().fullJid, selfJid) == 0) {
          session.sendStreamHostUsed(from, iqId, hostJid);
          transfer.setState(3);
          if (transfer.openWriter() != 0) {
            transfer.setState(5);
            transfer.releaseResources();
            session.sendIqError(from, iqId, 5);
            return;
          }
          while (transfer.getState() == 3 && transfer.getProgress() < transfer.getSize()) {
            int read;
            if ((read = transfer.getConnection().read(transfer.getBuffer(), 0, 2048)) > 0) {
              transfer.getWriter().write(transfer.getBuffer(), 0, read);
              transfer.setProgress(transfer.getProgress() + read);
              continue;
            }
            if (read < 0) {
              break;
            }
            if (read == 0) {
              try {
                Thread.sleep(100L);
              } catch (Throwable e) {}
            }
          }
          if (transfer.getState() == 3) {
            transfer.setState(4);
          }
          transfer.releaseResources();
          return;
        }
      }
    }
    query.resetMark();
    // fast mode: the sender also offers to connect to our proxy
    if (query.getChild("fast").getAttribute("xmlns").equals("http://affinix.com/jabber/stream") && proxyInfo.host.length() > 0) {
      // If the sender offered no proxy of its own, the transfer is flagged cancelled and the
      // user's proxy is offered instead. onProxyNotify later sees the flag and receives through
      // receiveViaProxy.
      boolean useOwnProxy = true;
      XmlParser offered = new XmlParser();
      while (query.nextChild(offered)) {
        if (offered.readName().equals("streamhost") && offered.getChild("proxy").getAttribute("xmlns").equals("http://affinix.com/jabber/stream")) {
          useOwnProxy = false;
          break;
        }
      }
      if (useOwnProxy) {
        transfer.setCancelled(true);
        session.sendStreamHostOffer(transfer.getContact().fullJid, transfer.getTaskId(), transfer.getSid(), proxyInfo.jid, proxyInfo.host, proxyInfo.port, proxyInfo.zeroconf);
        return;
      }
    }
    // When no stream host worked and no proxy could be offered, the transfer fails (5) with error
    // 9.
    transfer.setState(5);
    transfer.releaseResources();
    session.sendIqError(from, iqId, 9);
  }

  /**
   * Receives through the user's own proxy. It connects, asks for activation, opens the output file
   * and reads until the offered size is reached. Each failure marks the transfer failed (5) and
   * replies with error 5.
   */
  private void receiveViaProxy(String iqId, TransferTask transfer) {
    String from = transfer.getContact().fullJid;
    String host = proxyInfo.host;
    String port = proxyInfo.port;
    String selfJid = session.getFullJid();
    if (transfer.openStream(host, port, transfer.getSid(), selfJid, transfer.getContact().fullJid) != 0) {
      transfer.setState(5);
      transfer.releaseResources();
      session.sendIqError(from, iqId, 5);
      return;
    }
    session.activateBytestream(proxyInfo.jid, transfer.getTaskId(), transfer.getSid(), transfer.getContact().fullJid);
    transfer.setState(3);
    if (transfer.openWriter() != 0) {
      transfer.setState(5);
      transfer.releaseResources();
      session.sendIqError(from, iqId, 5);
      return;
    }
    transfer.getConnection().read(transfer.getBuffer(), 0, 1);
    while (transfer.getState() == 3 && transfer.getProgress() < transfer.getSize()) {
      int read;
      if ((read = transfer.getConnection().read(transfer.getBuffer(), 0, 2048)) > 0) {
        transfer.getWriter().write(transfer.getBuffer(), 0, read);
        transfer.setProgress(transfer.getProgress() + read);
        continue;
      }
      if (read < 0) {
        break;
      }
      if (read == 0) {
        try {
          Thread.sleep(100L);
        } catch (Throwable e) {}
      }
    }
    if (transfer.getState() == 3) {
      transfer.setState(4);
    }
    transfer.releaseResources();
  }

  /**
   * Sends the file offer once the target's features are known. In-band bytestreams are always
   * listed. Bytestreams are added for non-occupants that are transport 7 or lack in-band support;
   * for example, a transport-6 contact with in-band support is offered only in-band.
   */
  public final void onFileTargetFeatures(String id, XmlParser features) {
    TransferTask transfer;
    if ((transfer = findTransfer(id)) == null) {
      return;
    }
    boolean ibb = false;
    XmlParser feature = new XmlParser();
    while (features.nextChild(feature)) {
      if (feature.readName().equals("feature") && feature.getAttribute("var").equals("http://jabber.org/protocol/ibb")) {
        ibb = true;
      }
    }
    ItemList methods = new ItemList();
    if (!rooms.containsKey(XmppSession2.toBareJid(transfer.getContact().fullJid)) && (transfer.getContact().transport == 7 || !ibb)) {
      methods.addElement("http://jabber.org/protocol/bytestreams");
    }
    methods.addElement("http://jabber.org/protocol/ibb");
    session.offerFileTransfer(transfer.getContact().fullJid, transfer.getTaskId(), transfer.getSid(), transfer.getFileName(), transfer.getSize(), "", methods);
  }

  /**
   * Acknowledges an incoming call session and redirects it to the user's own phone number from the
   * settings.
   */
  public final void onCallSession(XmlParser iq) {
    String id = iq.getAttribute("id");
    String from = iq.getAttribute("from");
    iq.getAttribute("to");
    String sessionId = iq.getChild("session").getAttribute("id");
    session.sendIqResult(from, id);
    session.sendRedirect(sessionId, from, SettingsStore.phone);
  }

  /**
   * Reads the callback bot's text while a call is active. "Now talking" saves the cost between
   * "Cost = " and "*", so "Cost = 0.05*" gives "0.05". "Charged time" ends the call with a
   * summary, and authentication, credit or provider failures end it with an error.
   */
  public final void onCallbackMessage(String text) {
    if (callActive && text.indexOf("Now talking") != -1) {
      lastCostText = StringUtil.substringBetween(text, "Cost = ", "*");
      callDialog.stopCycle();
      callDialog.setValue(Localizer.get(121));
    } else if (callActive && text.indexOf("Charged time") != -1) {
      callActive = false;
      callDialog.stopCycle();
      String seconds = StringUtil.substringBetween(text, "Charged time: ", " secs");
      callDialog.setValue(new StringBuffer().append(Localizer.get(122)).append("\n")
          .append(lastCostText.length() > 0
              ? new StringBuffer().append(Localizer.get(123)).append(": ").append(lastCostText).append(" ").append(Localizer.get(124))
                  .append("\n").toString() : "").append(Localizer.get(125)).append(": ").append(seconds).append(" ")
          .append(Localizer.get(126)).append(".").toString());
    } else if (callActive && (text.indexOf("Authentication failed:") != -1 || text.indexOf("Please, buy more credits") != -1)) {
      callActive = false;
      callDialog.stopCycle();
      callDialog.setValue(Localizer.get(127));
      callDialog.dismiss();
    } else if (callActive && text.indexOf("No providers found") != -1) {
      callActive = false;
      callDialog.stopCycle();
      callDialog.setValue(Localizer.get(128));
    }
  }

  /**
   * Shows a chat error as an incoming line "[error: code] text". The code part is left out when
   * the code is empty.
   */
  public final void onChatError(String from, String code, String text) {
    onMessage(from, new StringBuffer().append("[").append(Localizer.get(208))
        .append(code.length() > 0 ? new StringBuffer().append(": ").append(code).toString() : "").append("] ")
        .append(text).toString());
  }

  /**
   * Shows the items of the node just browsed. The title is the display name of the item picked in
   * the previous browser, or else the first named identity, or else the JID.
   */
  public final void onDiscoItems(String jid, ItemList items) {
    if (discoPending) {
      hideWait();
      discoPending = false;
      discoItems = items;
      String title = jid;
      DiscoveryScreen browser;
      if (topScreen().kind == 2 && (browser = (DiscoveryScreen) topScreen().screen).selectedDisplayName().length() > 0) {
        title = browser.selectedDisplayName();
      }
      if (title.equals(jid)) {
        for (int i = 0; i < discoIdentities.size(); i++) {
          DiscoIdentity identity;
          if ((identity = (DiscoIdentity) discoIdentities.elementAt(i)).name.length() > 0) {
            title = identity.name;
            break;
          }
        }
      }
      // a plain command node is executed right away instead of being browsed
      if (discoItems.size() == 0 && discoFeatures.containsKey("http://jabber.org/protocol/commands")) {
        for (int i = discoIdentities.size() - 1; i >= 0; i--) {
          DiscoIdentity identity;
          if ((identity = (DiscoIdentity) discoIdentities.elementAt(i)).category.equals("automation") && identity.type.equals("command-node")) {
            executeCommand(jid, discoNode, "execute", "", "");
            return;
          }
        }
      }
      // A server does not always list its command list node (XEP-0050) among its items.
      if (discoNode.length() == 0 && discoFeatures.containsKey("http://jabber.org/protocol/commands")) discoItems.addElement(new DiscoItem(jid, Localizer.get(193), "http://jabber.org/protocol/commands"));
      DiscoveryScreen screen;
      (screen = new DiscoveryScreen(getNavigator(), this, 51164, 51146, title, discoItems, discoIdentities, discoFeatures, jid)).show(topScreen().screen);
      pushScreen(screen, 2);
    }
  }

  public final void onDiscoError(String jid, XmlParser error) {
    if (discoPending) {
      // A command node may answer its items request with an error: it is run as if it had none.
      if (discoNode.length() > 0 && discoFeatures.containsKey("http://jabber.org/protocol/commands")) { onDiscoItems(jid, new ItemList()); return; }
      hideWait();
      discoPending = false;
      showError(jid, error, topScreen().screen);
    }
  }

  /**
   * Stores the info reply for the next onDiscoItems. It does not check discoPending.
   */
  public final void onDiscoInfo(ItemList identities, KeyValueStore features) {
    discoIdentities = identities;
    discoFeatures = features;
  }

  public final void onDiscoInfoError(String jid, XmlParser error) {
    onDiscoError(jid, error);
  }

  /**
   * Shows the registration form over the top screen and pushes it as kind 4. 51096 submits it and
   * 51146 goes back.
   */
  public final void onRegistrationForm(String jid, XmlParser form) {
    if (registerPending) {
      hideWait();
      registerPending = false;
      DataFormScreen screen;
      (screen = new DataFormScreen(getNavigator(), new StringBuffer().append(Localizer.get(192)).append(" ").append(jid).toString(), jid, form, this))
          .addCommand(51096, 2, 1);
      screen.addCommand(51146, 1, 2);
      screen.show(topScreen().screen);
      pushScreen(screen, 4);
    }
  }

  public final void onRegistrationFormError(String jid, XmlParser error) {
    if (registerPending) {
      hideWait();
      registerPending = false;
      showError(jid, error, topScreen().screen);
    }
  }

  /**
   * A successful registration closes its form by popping the stack and shows the screen beneath.
   */
  public final void onRegistered() {
    if (registrationSubmitPending) {
      hideWait();
      registrationSubmitPending = false;
      popScreen();
      getNavigator().show(topScreen().screen);
    }
  }

  public final void onRegistrationError(String jid, XmlParser error) {
    if (registrationSubmitPending) {
      hideWait();
      registrationSubmitPending = false;
      showError(jid, error, topScreen().screen);
    }
  }

  /**
   * A reply that carries a form is shown as the next command form (kind 3). If its status is
   * "executing", its node and session are saved and 51105 submits the next step. A reply without a
   * form shows its note, or a default text when there is none.
   */
  public final void onCommandResult(String jid, XmlParser command) {
    if (commandPending) {
      hideWait();
      commandPending = false;
      if (command.getChild("x").toString().length() > 0) {
        int nextCommand = 0;
        if (command.getAttribute("status").equals("executing")) {
          nextCommand = 51105;
          commandNode = command.getAttribute("node");
          commandSession = command.getAttribute("sessionid");
        }
        String title = jid;
        DiscoveryScreen browser;
        if (topScreen().kind == 2 && (browser = (DiscoveryScreen) topScreen().screen).selectedDisplayName().length() > 0) {
          title = browser.selectedDisplayName();
        }
        DataFormScreen screen = new DataFormScreen(getNavigator(), title, jid, command, this, 51231);
        if (nextCommand != 0) {
          screen.addCommand(nextCommand, 2, 1);
        }
        screen.addCommand(51146, 1, 2);
        screen.show(topScreen().screen);
        pushScreen(screen, 3);
        return;
      }
      String note;
      if ((note = command.getChild("note").readContent()).length() == 0) {
        note = Localizer.get(213);
      }
      messageScreen = new ErrorAlert(getNavigator(), jid, note);
      messageScreen.show(topScreen().screen);
    }
  }

  public final void onCommandError(String jid, XmlParser error) {
    if (commandPending) {
      hideWait();
      commandPending = false;
      showError(jid, error, topScreen().screen);
    }
  }

  /**
   * Shows the search form as kind 5. 51102 submits it and 51146 goes back.
   */
  public final void onSearchForm(String jid, XmlParser form) {
    if (searchPending) {
      hideWait();
      searchPending = false;
      DataFormScreen screen;
      (screen = new DataFormScreen(getNavigator(), Localizer.get(194), jid, form, this)).addCommand(51102, 2, 1);
      screen.addCommand(51146, 1, 2);
      screen.show(topScreen().screen);
      pushScreen(screen, 5);
    }
  }

  public final void onSearchFormError(String jid, XmlParser error) {
    if (searchPending) {
      hideWait();
      searchPending = false;
      showError(jid, error, topScreen().screen);
    }
  }

  /**
   * Shows search results read-only as kind 6. Only back (51146) is offered.
   */
  public final void onSearchResult(String jid, XmlParser result) {
    if (searchSubmitPending) {
      hideWait();
      searchSubmitPending = false;
      DataFormScreen screen;
      (screen = new DataFormScreen(getNavigator(), Localizer.get(213), jid, result, this)).addCommand(51146, 1, 2);
      screen.show(topScreen().screen);
      pushScreen(screen, 6);
    }
  }

  public final void onSearchError(String jid, XmlParser error) {
    if (searchSubmitPending) {
      hideWait();
      searchSubmitPending = false;
      showError(jid, error, topScreen().screen);
    }
  }

  /**
   * Lists the supported features. The file transfer features are listed only when the file API
   * exists.
   */
  public final void onDiscoInfoRequest(String from, String id) {
    ItemList features;
    (features = new ItemList()).addElement("jabber:iq:version");
    features.addElement("jabber:iq:time");
    features.addElement("http://jabber.org/protocol/chatstates");
    if (Settings.fileApiAvailable) {
      features.addElement("http://jabber.org/protocol/si");
      features.addElement("http://jabber.org/protocol/si/profile/file-transfer");
      features.addElement("http://jabber.org/protocol/bytestreams");
      features.addElement("http://jabber.org/protocol/ibb");
    }
    session.sendDiscoInfoResult(from, id, features);
  }

  public final void onVersionRequest(String from, String id) {
    session.sendVersionResult(from, id, "ChatClient", "  ", "mobile");
  }

  /**
   * Loads the captcha image for the token from a fixed web address. A failed load counts as failed
   * authentication. The token becomes the form's title, which 51078 reads back.
   */
  public final void onCaptcha(String token) {
    String url;
    SafeImage image;
    if ((image = Platform.loadImage(url = new StringBuffer().append("https://www.google.com:443/accounts/Captcha?ctoken=")
        .append(StringUtil.urlEncode(token)).toString())) == null) {
      onAuthFailed();
      return;
    }
    captchaForm = new TitledInputForm(getNavigator(), token, image, this, 51078);
    captchaForm.show(getNavigator().current());
  }

  /**
   * A version reply is shown over the contact info only if it answers the pending query, that is,
   * from the same full JID.
   */
  public final void onVersion(String from, String name, String version, String os) {
    String text = new StringBuffer().append(name).append("\n").append(version).append("\n").append(os).toString();
    if (versionPending && versionTarget.equals(from)) {
      hideWait();
      versionPending = false;
      messageScreen = new ErrorAlert(getNavigator(), Localizer.get(256), text);
      messageScreen.show(contactInfo);
    }
  }

  public final void onVersionError(String from, XmlParser error) {
    if (versionPending && versionTarget.equals(from)) {
      hideWait();
      versionPending = false;
      showError(from, error, contactInfo);
    }
  }

  /**
   * Shows the server's registration form before sign-in. 51227 submits it and signs in, and 51013
   * logs out.
   */
  public final void onRegistrationRequired(String jid, XmlParser form) {
    hideWait();
    registrationForm = new DataFormScreen(getNavigator(), new StringBuffer().append(Localizer.get(260)).append(" (").append(jid).append(")").toString(), jid, form,
        this);
    registrationForm.addCommand(51227, 98, 1);
    registrationForm.addCommand(51013, 1, 2);
    registrationForm.show(this);
  }

  /**
   * Logs out and shows a fixed message on the login screen.
   */
  public final void onAccountCreated() {
    logout("\u0645\u0628\u0631\u0648\u0643 \u062a\u0645 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062d\u0633\u0627\u0628 \u064a\u0645\u0643\u0646\u0643 \u0627\u0644\u0627\u0651\u0646 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644");
  }

  /**
   * Builds the error text from an optional "[code] ", the first stanza-namespace condition as
   * "[name]" and the error text. A conflict with no text gets a localized explanation, and an
   * empty error gets a generic one. The login screen is then shown without calling disconnect().
   */
  public final void onStreamError(XmlParser error) {
    String message = "";
    if (error.toString().length() != 0) {
      if (error.getAttribute("code").length() > 0) {
        message = new StringBuffer().append(message).append("[").append(error.getAttribute("code")).append("] ").toString();
      }
      XmlParser condition = new XmlParser();
      while (error.nextChild(condition)) {
        if (condition.getAttribute("xmlns").equals("urn:ietf:params:xml:ns:xmpp-stanzas")) {
          message = new StringBuffer().append(message).append("[").append(condition.readName()).append("]\n").toString();
          break;
        }
      }
      if (error.readContent().length() > 0) {
        message = new StringBuffer().append(message).append(error.readContent()).append("\n").toString();
      } else if (error.getChild("text").readContent().length() > 0) {
        message = new StringBuffer().append(message).append(error.getChild("text").readContent()).append("\n").toString();
      } else if (condition.readName().equals("conflict")) {
        message = new StringBuffer().append(message).append(Localizer.get(118)).toString();
      }
    } else {
      message = Localizer.get(276);
    }
    hideWait();
    MainFlow.showLogin(new StringBuffer().append(Localizer.get(208)).append("\n").append(message).toString());
  }

  private void addNotification(MessageList list, String text, int command, Contact contact) {
    boolean inRoster = false;
    if (list == rosterList) {
      inRoster = true;
    }
    // Ids start at 1 and only grow. onSizeChanged() removes each one from the roster and every chat once
    // its 15 seconds have passed.
    int id = ++notificationCounter;
    list.addNotification(text, command, contact, id, inRoster);
    // the notification expires after 15 seconds
    notificationExpiry.put(new Integer(id), new Integer(new Timestamp().getSeconds() + 15));
  }

  /**
   * Places a call with no extra arguments.
   */
  private void call(Contact contact) {
    call(contact, "", "");
  }

  /**
   * Calls only online contacts that support voice. The transport picks the network and address:
   * phone contacts use the user part, and SIP contacts get "%" or "_at_" turned back into "@", so
   * "bob%host" becomes "bob@host". The callback bot itself is called as a test call. The request
   * goes to the bot as a "callback" message.
   */
  private void call(Contact contact, String first, String second) {
    if (contact != null && contact.voice && contact.status > 0) {
      int at = contact.jid.indexOf("@");
      contact.jid.substring(at + 1);
      String user = contact.jid.substring(0, at);
      String network;
      String address;
      if (contact.transport == 7) {
        network = "\u0645\u062c\u0631\u0648\u062d\u064a\u0646";
        address = contact.jid;
      } else if (contact.transport == 6) {
        network = "gtalk";
        address = contact.jid;
      } else if (contact.transport == 8) {
        network = "phone";
        address = user;
      } else {
        // Contacts of transports other than 6, 7, 8 and 10 cannot be called.
        if (contact.transport != 10) {
          return;
        }
        network = "sip";
        if (user.indexOf(37) != -1) {
          address = StringUtil.replaceAll(user, "%", "@");
        } else {
          address = StringUtil.replaceAll(user, "_at_", "@");
        }
      }
      if (contact.jid.equals("callbot@voice.example")) {
        network = "test";
        address = "test";
      }
      String caller = new StringBuffer().append("phone:").append(SettingsStore.phone).toString();
      String callee = new StringBuffer().append(network).append(":").append(address).toString();
      callDialog = new OptionsScreen(getNavigator(), contact.name, this, 51070, 51070);
      callDialog.setValue(Localizer.get(106));
      callDialog.show(getDisplayable());
      callActive = true;
      session.sendGtalk2voipBody("callbot@voice.example",
          new StringBuffer().append("callback ").append(caller).append(" ").append(callee).append(" empty ")
              .append(first).append(" ").append(second).toString());
    }
  }

  /**
   * Looks a JID up first as a room occupant by full JID, then as a room by its JID, then in the
   * roster by bare JID. It returns null if all three fail.
   */
  private Contact findContact(String jid) {
    String bare = XmppSession2.toBareJid(jid);
    JoinedRoom room;
    if (rooms.containsKey(bare) && (room = (JoinedRoom) rooms.get(bare)).occupants.containsKey(jid)) {
      return (Contact) room.occupants.get(jid);
    }
    if (rooms.containsKey(jid)) {
      return ((JoinedRoom) rooms.get(jid)).contact;
    }
    if (roster.containsKey(bare)) {
      return (Contact) roster.get(bare);
    }
    return null;
  }

  /**
   * Closes a contact's chat. For a room it also leaves the room, marks it unjoined, and drops each
   * occupant's chat, tab and recent entry before clearing the occupant map. When a chat was open
   * and tabs remain, the tab before the removed one is selected.
   */
  private void removeContact(Contact contact) {
    if (contact == null) {
      return;
    }
    if (contact.transport == 1) {
      String roomJid = contact.jid;
      if (rooms.containsKey(roomJid)) {
        JoinedRoom room = (JoinedRoom) rooms.get(roomJid);
        session.leaveRoom(roomJid, room.nick);
        room.joinedAt = 0;
        contact.status = 3;
        refreshContact(contact);
        ItemList occupants = room.occupants.values();
        for (int i = 0; i < occupants.size(); i++) {
          Contact occupant = (Contact) occupants.elementAt(i);
          if (chats.containsKey(occupant)) {
            chats.remove(occupant);
          }
          int occupantTab;
          if ((occupantTab = chatTabs.indexOfGroup(occupant.name, occupant)) != -1) {
            chatTabs.removeItem(occupantTab);
          }
          rosterList.remove(occupant);
          recentChats.remove(occupant);
          occupant.subscription = 4;
        }
        room.clear();
      }
    }
    int tab;
    if ((tab = chatTabs.indexOfGroup(contact.name, contact)) != -1) {
      chatTabs.removeItem(tab);
    }
    if (activeChat != null) {
      if (chatTabs.getItemCount() > 0 && isTitleVisible()) {
        if (tab > 0) {
          tab--;
        }
        chatTabs.selectItem(tab);
      } else {
        selectTab(currentGroup, null);
      }
    }
    if (chats.containsKey(contact)) {
      chats.remove(contact);
      recentChats.remove(contact);
    }
    markRead(contact);
  }

  /**
   * Returns the existing room contact, or creates a room with the bookmark's nick and a contact
   * that has transport 1, subscription 3, status 3 and the bookmark description as status text.
   * Either way the contact is refreshed into the roster.
   */
  private Contact addRoom(String roomJid, RoomBookmark bookmark) {
    JoinedRoom room;
    if (rooms.containsKey(roomJid)) {
      room = (JoinedRoom) rooms.get(roomJid);
    } else {
      room = new JoinedRoom();
      rooms.put(roomJid, room);
      room.nick = bookmark.nick;
      room.contact.jid = roomJid;
      room.contact.fullJid = roomJid;
      room.contact.name = roomJid;
      room.contact.transport = 1;
      room.contact.subscription = 3;
      room.contact.status = 3;
      room.contact.statusText = bookmark.description;
      room.contact.voice = true;
    }
    refreshContact(room.contact);
    return room.contact;
  }

  /**
   * Joins a bookmarked room with its nick and password. Occupants with an open chat are kept but
   * marked offline, and the others are dropped until new presences arrive. joinedAt, in seconds,
   * lets showRoomMessage grey out older history.
   */
  private void joinRoom(String roomJid) {
    if (!SettingsStore.rooms.containsKey(roomJid)) {
      return;
    }
    RoomBookmark bookmark = (RoomBookmark) SettingsStore.rooms.get(roomJid);
    if (rooms.containsKey(roomJid)) {
      JoinedRoom room;
      (room = (JoinedRoom) rooms.get(roomJid)).nick = bookmark.nick;
      ItemList keys = room.occupants.keys();
      for (int i = 0; i < keys.size(); i++) {
        String occupantJid = (String) keys.elementAt(i);
        Contact occupant = (Contact) room.occupants.get(occupantJid);
        if (chats.containsKey(occupant)) {
          occupant.status = 0;
        } else {
          room.occupants.remove(occupantJid);
        }
      }
      session.joinRoomWithPassword(roomJid, bookmark.nick, bookmark.password);
      room.joinedAt = new Timestamp().getSeconds();
      room.contact.status = 1;
    }
  }

  private boolean isOnline() {
    return state == 4;
  }

  /**
   * When the browse stack is empty, this canvas is returned with kind -1. Callers can then show
   * it, but the kind checks in onResult fail.
   */
  private PendingItem topScreen() {
    return screenStack.size() > 0 ? (PendingItem) screenStack.elementAt(screenStack.size() - 1) : new PendingItem(this, -1);
  }

  private void pushScreen(ChatCanvas screen, int kind) {
    if (screen != null) {
      screenStack.addElement(new PendingItem(screen, kind));
    }
  }

  private void popScreen() {
    if (screenStack.size() > 0) {
      screenStack.removeElementAt(screenStack.size() - 1);
    }
  }

  /**
   * Opens the room join form for a room JID taken from a link. The nick is the user part of the
   * username.
   */
  private void openRoomJoin(String roomJid) {
    RoomBookmark room;
    (room = new RoomBookmark()).room = StringUtil.getUsername(roomJid);
    room.server = StringUtil.getDomain(roomJid);
    room.nick = StringUtil.getUsername(SettingsStore.username);
    roomJoinForm = new AccountEditScreen2(getNavigator(), room, this, 51081, true);
    roomJoinForm.show(getNavigator().current());
  }

  /**
   * markUnread and markRead refresh the views only when the flag actually changes.
   */
  private void markUnread(Contact contact) {
    if (!contact.unread) {
      contact.unread = true;
      refreshContact(contact);
    }
  }

  private void markRead(Contact contact) {
    if (contact.unread) {
      contact.unread = false;
      refreshContact(contact);
    }
  }

  /**
   * Sends to a specific resource only if the chat's status text or title names a resource that is
   * still online. Otherwise it returns the bare JID, and it returns an empty string for a null
   * contact.
   */
  private static String targetJid(ChatForm chat, Contact contact) {
    if (contact != null) {
      if (contact.resources != null) {
        String incoming = chat.getStatusText();
        String outgoing = chat.getStatusTitle();
        if (incoming.length() > 0 && contact.resources.containsKey(incoming)) {
          return incoming;
        }
        if (outgoing.length() > 0 && contact.resources.containsKey(outgoing)) {
          return outgoing;
        }
      }
      return contact.jid;
    }
    return "";
  }

  /**
   * Opens the contact info over the current screen. 51239 opens its menu, and a null contact is
   * ignored.
   */
  private void showContactInfo(Contact contact) {
    if (contact == null) {
      return;
    }
    contactInfo = new ContactViewForm(getNavigator(), contact, this, 51239);
    contactInfo.show(getNavigator().current());
  }
}
