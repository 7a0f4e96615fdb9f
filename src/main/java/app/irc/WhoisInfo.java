package app.irc;

import app.lang.Lang;

import java.util.Date;
import java.util.Vector;

/**
 * Класс, хранящий всю полученную по команде WHOIS информацию о пользователе.
 */
public final class WhoisInfo implements IrcCollator.Keyed {
    /**
     * Ник пользователя.
     */
    private final String nick;
    /**
     * Сравнение имён.
     */
    private IrcCollator comparator;
    /**
     * Поддерживается ли признак away.
     */
    private boolean awaySupported;

    /**
     * Имя пользователя.
     */
    public String username;
    /**
     * Host пользователя.
     */
    public String host;
    /**
     * Realname пользователя.
     */
    public String realName;
    /**
     * Имя сервера, куда подключился пользователь.
     */
    public String server;
    /**
     * Информация о сервере, куда подключился.
     */
    public String serverInfo;
    /**
     * Аккаунт пользователя.
     */
    public String account;
    /**
     * Время бездействия в секундах.
     */
    public int idleSeconds;
    /**
     * Время подключения.
     */
    private Date signOnTime;
    /**
     * Каналы, в которых он находится.
     */
    public Vector channels;
    /**
     * Away ли пользователь?
     */
    public boolean away;

    /**
     * Конструктор.
     * @param nick имя пользователя, о котором WHOIS.
     * @param comparator сравнение имён.
     * @param awaySupported поддержка Away.
     */
    public WhoisInfo(String nick, IrcCollator comparator, boolean awaySupported) {
        this.nick = nick;
        this.comparator = comparator;
        this.awaySupported = awaySupported;
    }

    public final String getSortKey() {
        // Returns the nick this record was created for.
        return this.nick;
    }

    /**
     * Установить время захода пользователя на сервер.
     * @param loadTime время захода в миллисекундах.
     */
    public final void setSignOnTime(long loadTime) {
        // The value is in milliseconds since the epoch, as java.util.Date expects.
        this.signOnTime = new Date(loadTime);
    }

    /**
     * Добавляет канал в список, если такого там ещё нет.
     * @param channelName имя канала.
     */
    public final void addChannel(String channelName) {
        // The list is created lazily, so channels stays null until the first channel is added.
        if (this.channels == null)
            this.channels = new Vector();
        for (int com = 0; com < this.channels.size(); com++) {
            String channel = (String) this.channels.elementAt(com);
            // Duplicates are detected with the collator, not with equals.
            if (comparator.compare2(channelName, channel) == 0)
                return;
        }
        this.channels.addElement(channelName);
    }

    /**
     * Предоставить список используемых пунктов.
     * @return наименования пунктов таблицы WHOIS.
     */
    public final Object[] getRowLabels() {
        // The order here must match fillValues. The away row exists only when awaySupported is
        // set.
        Object[] names = new Object[awaySupported ? 11 : 10];
        names[0] = Lang.getStringOrEmpty("ui.whois.nick");
        names[1] = Lang.getStringOrEmpty("ui.whois.user");
        names[2] = Lang.getStringOrEmpty("ui.whois.host");
        names[3] = Lang.getStringOrEmpty("ui.whois.realName");
        names[4] = Lang.getStringOrEmpty("ui.whois.server");
        names[5] = Lang.getStringOrEmpty("ui.whois.servInfo");
        names[6] = Lang.getStringOrEmpty("ui.whois.account");
        names[7] = Lang.getStringOrEmpty("ui.whois.idleTime");
        names[8] = Lang.getStringOrEmpty("ui.whois.signOnTime");
        names[9] = Lang.getStringOrEmpty("ui.whois.chans");
        if (this.awaySupported)
            names[10] = Lang.getStringOrEmpty("ui.whois.away");
        return names;
    }

    /**
     * Заполнить таблицу WHOIS.
     * @param values массив, который надо заполнить по индексам данных, указанным в getSummary().
     * @see #getRowLabels()
     */
    public final void fillValues(Object[] values) {
        values[0] = this.nick;
        values[1] = this.username;
        values[2] = this.host;
        values[3] = this.realName;
        values[4] = this.server;
        values[5] = this.serverInfo;
        values[6] = this.account;
        values[7] = Integer.toString(this.idleSeconds);
        // "-" marks a missing sign-on time.
        values[8] = this.signOnTime != null
            ? this.signOnTime.toString()
            : "-"; // Это на случай, если нет учёта времени входа.
        // With no channels, values[9] is left as the caller supplied it. Otherwise the names are
        // joined as "a, b".
        if (this.channels != null) {
            String joined = "";
            for (int com = 0; com < this.channels.size(); com++) {
                if (com > 0)
                    joined += ", ";
                joined += (String) this.channels.elementAt(com);
            }
            values[9] = joined;
        }
        // values must hold 11 entries when away is supported and 10 otherwise, as getSummary
        // returns.
        if (awaySupported)
            values[10] = Boolean.toString(this.away);
    }
}
