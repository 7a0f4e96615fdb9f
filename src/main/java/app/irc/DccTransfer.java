package app.irc;

import app.Log;
import app.filter.level.ScriptEngine;
import app.lang.Lang;
import app.ui.TransferDialog;
import app.util.StringUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Передача файла по протоколу DCC: отправка и приём.
 */
public final class DccTransfer extends ConnectionHandler implements ActionListener {

    // Отображение процесса передачи файла.
    public DccTransferDialog listener;

    // Локальное имя файла для сохранения/отправки.
    private File localFile;
    // Удалённый адрес для получения файла.
    private URL remoteUrl;
    // Отображаемое имя файла, просто для инфы.
    public String fileName;
    // Полный путь для сохранения или отправки файла.
    public String savePath;
    // Размер файла.
    public long fileSize;
    // Ник того, с кем передаём.
    public String peerName;
    // Флаг работы без подтверждений приёма.
    public boolean noAck;
    // Режим задачи: 1 и 2 — отправка, 3 и 4 — приём.
    public int transferMode;

    // Флаг возобновления передачи с позиции resumeOffset.
    private boolean resuming = false;
    // Флаг ожидания ответа на запрос возобновления скачивания.
    public boolean awaitingResume = false;
    // Точка возобновления передачи.
    public long resumeOffset = 0;
    // Таймер для слежения за временем на ответное действие.
    private Timer timeoutTimer = null;
    // Код, передаваемый в окно передачи.
    private String token;
    // Результат передачи: 0 — идёт, 1 — успех, 2 — прервана, 3 — ошибка.
    private int transferState = -1;
    /**
     * Acknowledgement streams. Only ackIn is set when sending and only ackOut when receiving; see
     * setupStreams.
     */
    private DataInputStream ackIn;
    private DataOutputStream ackOut;

    /**
     * Конструктор для приёма файла.
     *
     * @param context  сессия сервера.
     * @param listeners список слушателей входящих запросов.
     * @param nick ник пользователя, с которым обмен.
     * @param account акаунт пользователя.
     * @param fileName имя принимаемого файла, без пути.
     * @param peerName отображаемое имя адресата, если его нет, то это ник.
     * @param fileSize размер файла.
     * @param address IP адреса компьютера, на котором размещён файл.
     * @param port порт для обмена данными об этом файле.
     * @param noAck флаг того, что не надо присылать подтверждений.
     * @param secure флаг того, что будем говорить зашифрованно.
     * @param token код, передаваемый в окно передачи.
     * @param passive флаг того, что будем работать на приём через пассив.
     */
    public DccTransfer(IrcSession context, Vector listeners, String nick, String account,
            String fileName, String peerName, long fileSize,
            InetAddress address, int port, boolean noAck, boolean secure, String token,
            boolean passive, String originator,
            boolean xdcc) {

        super(context, listeners, nick, account,
            address, port, secure, passive, context.getCtcpIoTimeout(), originator, xdcc);

        this.fileName = fileName;
        this.peerName = peerName;
        this.fileSize = fileSize;
        this.noAck = noAck;
        this.token = token;
        this.localFile = null;
        this.savePath = null;
        // Mode 3 receives from a sender whose address and port are already known.
        this.transferMode = 3;
    }

    /**
     * Конструктор для приёма файла, когда адрес отправителя ещё не известен.
     */
    public DccTransfer(IrcSession context, Vector listeners, String nick, String account,
            String fileName, String peerName, long fileSize, boolean noAck, boolean secure, String token,
            boolean passive, String originator, boolean xdcc) {
        super(context, listeners, nick, account, secure, passive,
        context.getCtcpIoTimeout(), originator, xdcc);

        this.fileName = fileName;
        this.peerName = peerName;
        this.fileSize = fileSize;
        this.noAck = noAck;
        this.token = token;
        this.localFile = null;
        this.savePath = null;
        // Mode 4 receives with no address yet; connectTo supplies it later.
        this.transferMode = 4;
    }

    /**
     * Конструктор для передачи файла.
     *
     * @param localFile локальное имя файла для отправки, null, если удалённый файл.
     * @param remoteUrl URL файла для отправки, null, если локальный файл.
     * @param fileSize размер файла.
     * @param fileName имя файла, отображаемое адресату.
     * @param peerName отображаемое имя адресата, если его нет, то это ник.
     * @param savePath имя для сохранения файла, путь или просто имя.
     * @param token код, передаваемый в окно передачи.
     */
    public DccTransfer(IrcSession context, Vector listeners, String nick, String account,
            File localFile, URL remoteUrl,
            long fileSize, String fileName, String peerName, String savePath, boolean noAck,
            boolean secure, boolean transferAccepted, String token, String originator, boolean xdcc) {
        super(context, listeners, nick, account, secure, false, context.getCtcpIoTimeout(), originator, xdcc);
        this.localFile = localFile;
        this.remoteUrl = remoteUrl;
        this.fileSize = fileSize;
        this.fileName = fileName;
        this.peerName = peerName;
        this.savePath = savePath;
        this.noAck = noAck;
        this.token = token;
        // An accepted send goes straight to mode 2 and must see the peer connect before the timer
        // fires. Otherwise the send stays in mode 1.
        if (transferAccepted) {
            mode = 2;
            transferMode = 2;
            // Ждём ответного соединения; по срабатыванию таймера передача отменяется.
            this.timeoutTimer = new Timer(context.getReverseTimeout(), this);
            // The Timer delay is in milliseconds. When it fires, actionPerformed cancels the
            // transfer.
            this.timeoutTimer.start();
        } else {
            transferMode = 1;
        }
    }

    /**
     * Modes 1 and 2 send; modes 3 and 4 receive.
     */
    public final boolean isSend() {
        return this.transferMode == 1 || this.transferMode == 2;
    }

    /**
     * The sender reads only acknowledgements, so it keeps just the input stream. The receiver
     * writes only acknowledgements, so it keeps just the output stream. Either may be absent when
     * noAck is set.
     */
    protected final boolean setupStreams(InputStream input, OutputStream output) {
        if (isSend()) {
            if (input != null) {
                this.ackIn = new DataInputStream(input);
            }
        } else if (output != null) {
            this.ackOut = new DataOutputStream(output);
        }
        return true;
    }

    /**
     * A sender needs input only to read acknowledgements. A receiver always reads the file data.
     */
    protected final boolean needsInput() {
        return this.isSend() ? !this.noAck : true;
    }

    /**
     * A sender always writes the file data. A receiver needs output only to send acknowledgements.
     */
    protected final boolean needsOutput() {
        return this.isSend() ? true : !this.noAck;
    }

    /**
     * Локализованное название соединения.
     */
    public final String getLocalName() {
        return Lang.getStringOrEmpty("irc.dccSend");
    }

    /**
     * Направление передачи: "Send" или "Recv".
     */
    public final String getRemoteName() {
        return this.isSend() ? "Send" : "Recv";
    }

    public final String getProtocol() {
        return this.fileName;
    }

    protected final void onStart() {
        Timer timer = this.timeoutTimer;
        if (timer != null)
            timer.stop();
        if (this.isSend()) {
            sendFile();
        } else {
            receiveFile();
        }
    }

    /**
     * Отправка файла.
     */
    private void sendFile() {
        // State 0 marks the transfer as running. notifyHooksStopped treats anything other than 1
        // as failure.
        this.transferState = 0;

        // Открываем источник данных.
        RandomAccessFile localRaf = null;
        BufferedInputStream remoteStream = null;
        // The source is either the local file or the URL stream; exactly one of them is opened and
        // closed below.
        if (this.localFile != null) {
            try {
                localRaf = new RandomAccessFile(this.localFile, "r");
            } catch (Exception exception) {
                this.transferState = 3;
                this.fail(Lang.formatOne("irc.errFileOpen", this.localFile.toString()));
                return;
            }
        } else {
            try {
                URLConnection resConn = this.remoteUrl.openConnection();
                remoteStream = new BufferedInputStream(resConn.getInputStream());
            } catch (Exception exception) {
                this.transferState = 3;
                this.fail(Lang.formatOne("irc.errFileRead", this.remoteUrl.toString()));
                return;
            }
        }

        // One read step is at most this many bytes.
        byte[] input = new byte[this.context.getSendBlockSize()];
        int readStep = input.length;
        byte ackRead[];
        // "Подтверждённая" позиция в файле (обновляется лишь по сообщениям с клиента).
        long ackPosition = 0;
        // "Реальная" позиция в файле.
        long position = 0;
        // Количество байт, оставшееся отправить.
        long remainder = this.fileSize;

        ackRead = new byte[4];

        // Флаг возобновления, результат передачи и сообщение об ошибке.
        boolean doResume = this.resuming;
        boolean failed = false;
        String failure = null;

        // On resume, the source skips to the agreed offset so that the bytes sent line up with
        // what the peer already has.
        if (doResume) {
            // Переходим именно в задаваемую позицию.
            if (this.localFile != null) {
                try {
                    StringUtil.skipFully(localRaf, this.resumeOffset);
                } catch (Exception exception) {
                    this.transferState = 3;
                    this.fail(Lang.formatOne("irc.errFileSeek", this.localFile.toString()));
                    try {
                        localRaf.close();
                    } catch (Exception exception0) {
                    }
                    return;
                }
            } else {
                try {
                    StringUtil.skipFully(remoteStream, this.resumeOffset);
                } catch (Exception exception) {
                    this.transferState = 3;
                    this.fail(Lang.formatOne("irc.errFileSkip", this.remoteUrl.toString()));
                    try {
                        remoteStream.close();
                    } catch (Exception exception0) {
                    }
                    return;
                }
            }

            // Перейдём в новую позицию и уменьшим количество до конца.
            position = this.resumeOffset;
            remainder -= this.resumeOffset;
            // Bytes before the offset count as already acknowledged, so any acknowledgement below
            // them is rejected.
            ackPosition = (int) this.resumeOffset;
        }

        // Подключаем окно отображения передачи.
        TransferDialog nwWindow = null;
        // The window starts at position, so a resumed transfer shows its earlier progress.
        if (this.listener != null) {
            nwWindow = this.listener.asDialog();
            ServerLink link = new ServerLink(
                    nwWindow, position, this.fileSize, this.peerName,
                    true, this.network, this.target, this.secure,
                    this.noAck, this.localFile, this.remoteUrl,
                    this.address, this.port, this.token);
            this.listener.setListener(link);
        }

        int readValue;
        // Передачу прервал пользователь.
        boolean abort = false;
        do {
            // Передача прервана пользователем в окне.
            if (nwWindow != null && nwWindow.aborted) {
                abort = true;
                break;
            }
            // Соединение отменено.
            if (this.cancelled) {
                // Cancellation fails with no message, so fail() is not called below.
                failed = true;
                failure = null;
                break;
            }
            // Весь файл уже отправлен (пустой файл или возобновление с конца).
            if (remainder == 0)
                break;
            // Сколько читать за этот шаг.
            {
                // Never read past the declared size. With a 1024-byte step and 300 bytes left, the
                // read asks for 300.
                readValue = (int) (remainder > ((long) readStep)
                    ? ((long) readStep)
                    : remainder);
            }
            if (this.localFile != null) {
                try {
                    readValue = localRaf.read(input, 0, readValue);
                } catch (Exception exception) {
                    // Не смог прочитать локальный файл.
                    failed = true;
                    failure = Lang.formatOne("irc.errFileReadFailed", this.localFile.toString());
                    break;
                }
            } else {
                try {
                    readValue = remoteStream.read(input, 0, readValue);
                } catch (Exception exception) {
                    // Не смог прочитать удалённый файл.
                    failed = true;
                    failure = Lang.formatOne("irc.errURLReadFailed", this.remoteUrl.toString());
                    break;
                }
            }
            // Данные кончились раньше времени.
            if (readValue <= 0) {
                // A read that returns zero or less while bytes remain means the source is shorter
                // than fileSize.
                failed = true;
                failure = this.localFile != null
                    ? Lang.formatOne("irc.errFileReadFailed", this.localFile.toString())
                    : Lang.formatOne("irc.errURLReadFailed", this.remoteUrl.toString());
                break;
            }
            // Отправляем прочитанное адресату.
            try {
                this.output.write(input, 0, readValue);
            } catch (Exception exception) {
                failed = true;
                failure = Lang.getStringOrEmpty("irc.errTransFailed");
                break;
            }
            // Учитываем отправленное.
            {
                // remainder and position move together, so remainder + position always equals
                // fileSize.
                remainder -= readValue;
                position += readValue;
            }
            // Обновляем процесс передачи.
            if (this.listener != null)
                this.listener.setProgress(position);

            // Весь файл отправлен.
            if (remainder == 0)
                break;

            // Без подтверждений их не читаем.
            if (this.noAck)
                continue;

            // Читаем пришедшие подтверждения, по 4 байта каждое.
            try {
                // Only whole 4-byte acknowledgements already buffered are read, so the data loop
                // never blocks here. With 9 bytes available, two are read and one byte waits for
                // the next step.
                int availableValue = this.input.available() / 4;
                for (int ackLaunch = 0; ackLaunch < availableValue; ackLaunch++) {
                    int readSize = 0;
                    // read may return fewer than 4 bytes, so this loop keeps reading until one
                    // full acknowledgement is assembled.
                    do {
                        int readLength = this.ackIn.read(ackRead, readSize, ackRead.length - readSize);
                        if (readLength <= 0)
                            throw new Exception("Empty stream!");
                        readSize += readLength;
                    } while (readSize < ackRead.length);
                    // Позиция в сетевом порядке байт; уменьшаться не может.
                    long ackTemp0 = ackRead[3] & 0xFF;
                    long ackTemp1 = (ackRead[2] & 0xFF) << 8;
                    long ackTemp2 = (ackRead[1] & 0xFF) << 16;
                    long ackTemp3 = (ackRead[0] & 0xFF) << 24;
                    // The position is big-endian. Bytes 00 01 E2 40 give 0x0001E240 = 123456.
                    long ackMatch = ackTemp3 | ackTemp2 | ackTemp1 | ackTemp0;
                    if (ackMatch < ackPosition)
                        throw new Exception("Wrong position!");
                    ackPosition = ackMatch;
                }
            } catch (Exception exception) {
                failed = true;
                failure = Lang.getStringOrEmpty("irc.errTransFailed");
                break;
            }
        } // Цикл.
        while (true);

        // Сбрасываем буфер и ждём подтверждения всего файла.
        if (!failed && !abort) {
            try {
                // Flush first so the peer can receive the tail and acknowledge it before the
                // blocking wait.
                this.output.flush();
            } catch (Exception exception) {
                failed = true;
                failure = Lang.getStringOrEmpty("irc.errTransFailed");
            }
            if (!failed && !this.noAck) {
                try {
                    // This blocks until the peer confirms the whole file. If the stream ends
                    // first, the transfer fails.
                    while (ackPosition < this.fileSize) {
                        int readSize0 = 0;
                        do {
                            int readLength = this.ackIn.read(ackRead, readSize0, ackRead.length - readSize0);
                            if (readLength <= 0)
                                throw new Exception("Empty stream!");
                            readSize0 += readLength;
                        } while (readSize0 < ackRead.length);
                        long ackTemp0 = ackRead[3] & 0xFF;
                        long ackTemp1 = (ackRead[2] & 0xFF) << 8;
                        long ackTemp2 = (ackRead[1] & 0xFF) << 16;
                        long ackTemp3 = (ackRead[0] & 0xFF) << 24;
                        long ackMatch = ackTemp3 | ackTemp2 | ackTemp1 | ackTemp0;
                        // Подтверждённая позиция уменьшаться не может.
                        if (ackMatch < ackPosition)
                            throw new Exception("Wrong position!");
                        // Все ОК, обновим позицию подтверждения.
                        ackPosition = ackMatch;
                    }
                } catch (Exception exception) {
                    failed = true;
                    failure = Lang.getStringOrEmpty("irc.errTransFailed");
                }
            }
        }

        // Errors while closing are ignored; the result is already decided.
        try {
            if (this.localFile != null)
                localRaf.close();
            else
                remoteStream.close();
        } catch (Exception exception) {
        }

        // Устанавливаем результат передачи, локальный.
        if (abort) {
            // A user abort is not reported as an error, but the connection is terminated.
            this.transferState = 2;
            this.terminate();
        } else if (failed) {
            // A null failure means cancellation, which is left unreported.
            this.transferState = 3;
            if (failure != null)
                this.fail(failure);
        } else {
            this.transferState = 1;
        }

        // Устанавливаем результат передачи, диалоговый.
        if (this.listener != null)
            this.listener.setPercent(this.transferState);
    }

    /**
     * Приём файла.
     */
    private void receiveFile() {
        // Receiving requires localFile, which acceptFile sets through checkFileTarget.
        this.transferState = 0;

        if (this.localFile == null) {
            // Невозможно скачать файл, если не указано, куда.
            this.transferState = 3;
            this.fail(Lang.getStringOrEmpty("irc.errLocFile"));
            return;
        }
        // Открываем файл для записи.
        FileOutputStream localStream = null;
        RandomAccessFile localRaf = null;
        byte ackWrite[];
        // "Реальная" позиция в файле.
        long position = 0;
        // "Подтверждённая" позиция в файле (обновляется лишь по посланным сообщениям).
        long ackPosition;
        // "Количество байт, оставшееся записать в файл".
        long remainder = this.fileSize;
        {
            ackPosition = 0;
            position = ackPosition;
        }

        try {
            ackWrite = new byte[4];
            // On resume, "rw" keeps the existing bytes and writing continues at the offset.
            // Otherwise FileOutputStream truncates the file.
            if (this.resuming && this.resumeOffset > 0) {
                localRaf = new RandomAccessFile(this.localFile, "rw");
                // Переходим в требуемую позицию.
                StringUtil.skipFully(localRaf, this.resumeOffset);
                // Скачивание начнётся с этого смещения.
                position = this.resumeOffset;
                // Количество принятого до конца файла стало меньше.
                remainder -= this.resumeOffset;
                // Уже принятое считаем подтверждённым.
                ackPosition = this.resumeOffset;
            } else
                localStream = new FileOutputStream(this.localFile);
        } catch (Exception exception) {
            this.transferState = 3;
            this.fail(Lang.formatOne("irc.errFileCreate", this.localFile.toString()));
            return;
        }

        // Подключаем окно отображения передачи.
        TransferDialog nwWindow = null;
        if (this.listener != null) {
            nwWindow = this.listener.asDialog();
            ServerLink link = new ServerLink(
                    nwWindow, position, this.fileSize, this.peerName,
                    false, this.network, this.target, this.secure,
                    this.noAck, this.localFile, null,
                    this.address, this.port, this.token);
            this.listener.setListener(link);
        }
        // Передачу прервал пользователь.
        boolean abort = false;
        boolean failed = false;
        String failure = null;
        int readValue;
        // The receive buffer size also sets the acknowledgement block size below.
        byte[] input = new byte[this.context.getRecvBlockSize()];
        do {
            // Передача прервана пользователем в окне.
            if (nwWindow != null && nwWindow.aborted) {
                abort = true;
                break;
            }
            // Соединение отменено.
            if (this.cancelled) {
                failed = true;
                failure = null;
                break;
            }
            {
                readValue = (int) (remainder > ((long) input.length)
                    ? ((long) input.length)
                    : remainder);
            }
            // Читаем очередную порцию из сокета.
            try {
                // This is a blocking read from the peer. It may return fewer bytes than requested.
                readValue = this.input.read(input, 0, readValue);
            } catch (Exception exception) {
                // Не смог прочитать из сокета.
                failed = true;
                failure = Lang.getStringOrEmpty("irc.errRead");
                if (Log.verbose)
                    exception.printStackTrace();
                break;
            }
            // End of stream while bytes remain means the sender closed early.
            if (readValue < 0) {
                // Соединение закрылось раньше времени.
                failed = true;
                failure = Lang.getStringOrEmpty("irc.errTransFailed");
                break;
            }
            try {
                // localStream is set only for a fresh download, and localRaf only for a resumed
                // one.
                if (localStream != null) {
                    localStream.write(input, 0, readValue);
                } else {
                    localRaf.write(input, 0, readValue);
                }
            } catch (Exception exception) {
                // Не смог записать в файл.
                failed = true;
                failure = Lang.formatOne("irc.errFileWrite", this.localFile.toString());
                break;
            }
            // Учитываем принятое.
            {
                remainder -= readValue;
                position += readValue;
            }
            if (this.listener != null)
                this.listener.setProgress(position);

            // Посылаем подтверждение на приём в файл части данных.
            if (!this.noAck) {
                try {
                    // Подтверждаем каждый полный блок.
                    while (position - input.length >= ackPosition) {
                        // One acknowledgement is sent per full buffer received. With a 1024-byte
                        // buffer and position 2500, acknowledgements go out for 1024 and 2048. The
                        // remaining 2500 is confirmed after the loop.
                        ackPosition += input.length;
                        // Переведём в байты.
                        long ackTemp0_ = ackPosition >> 24;
                        long ackTemp1_ = ackPosition >> 16;
                        long ackTemp2_ = ackPosition >> 8;
                        long ackTemp3_ = ackPosition;
                        // Big-endian encoding: 123456 = 0x0001E240 is written as 00 01 E2 40. Only
                        // the low 32 bits of the position are sent.
                        ackWrite[0] = (byte) ackTemp0_;
                        ackWrite[1] = (byte) ackTemp1_;
                        ackWrite[2] = (byte) ackTemp2_;
                        ackWrite[3] = (byte) ackTemp3_;
                        this.ackOut.write(ackWrite);
                    }
                    // Отправим данные.
                    this.ackOut.flush();
                } catch (Exception exception) {
                    failed = true;
                    failure = Lang.getStringOrEmpty("irc.errWrite");
                    if (Log.verbose)
                        exception.printStackTrace();
                    break;
                }
            }
        } while (remainder != 0);
        try {
            // The final acknowledgement must reach the full position, because the sender waits
            // until it sees fileSize.
            if (!failed && !abort && !this.noAck) {
                // Подтверждаем остаток сверх последнего полного блока.
                if (position > ackPosition) {
                    // Переведём в байты.
                    long ackTemp0_ = position >> 24;
                    long ackTemp1_ = position >> 16;
                    long ackTemp2_ = position >> 8;
                    long ackTemp3_ = position;
                    ackWrite[0] = (byte) ackTemp0_;
                    ackWrite[1] = (byte) ackTemp1_;
                    ackWrite[2] = (byte) ackTemp2_;
                    ackWrite[3] = (byte) ackTemp3_;
                    this.ackOut.write(ackWrite);
                }
                // Отправим данные.
                this.ackOut.flush();
            }
        } catch (Exception exception) {
            failed = true;
            failure = Lang.getStringOrEmpty("irc.errFlush");
            if (Log.verbose)
                exception.printStackTrace();
        }

        // Закрываем файл.
        try {
            // Whichever stream was opened is the one closed.
            if (localStream != null)
                localStream.close();
            else
                localRaf.close();
        } catch (Exception exception) {
        }

        // Устанавливаем результат передачи, локальный.
        if (abort) {
            this.transferState = 2;
            this.terminate();
        } else if (failed) {
            this.transferState = 3;
            if (failure != null)
                this.fail(failure);
        } else {
            this.transferState = 1;
        }

        // Устанавливаем результат передачи, диалоговый.
        if (this.listener != null)
            this.listener.setPercent(this.transferState);
    }

    /**
     * @see ConnectionHandler#onError(String)
     */
    protected final void onError(String message) {
        // Errors are handed to the session, which reports the failed DCC.
        this.context.dccFailed(this, message);
    }

    /**
     * Проверить корректность имени файла и продолжить приём.
     * @param file файл для приёма.
     * @return true, если всё сошлось.
     */
    public final boolean acceptFile(File file) {
        // With a null parent, the confirmation dialogs have no owner window.
        return this.checkFileTarget(file, null);
    }

    /**
     * Проверить корректность имени файла.
     * @param file файл для приёма.
     * @param parent ссылка на родительское окошко для диалогов. Может быть null.
     * @return true, если всё сошлось.
     */
    private synchronized boolean checkFileTarget(File file, Component parent) {
        // A null file or name rejects the transfer without changing any state.
        if (file == null)
            return false;
        String tmpName = file.getName();
        if (tmpName == null)
            return false;
        String savePath = tmpName;
        String parentPath = file.getParent();
        // savePath is parent + separator + name, with no doubled separator. A bare name stays as
        // it is.
        if (parentPath != null) {
            if (!parentPath.endsWith(File.separator))
                parentPath = parentPath + File.separator;
            savePath = parentPath + tmpName;
        }
        // Если такой файл уже существует, то
        if (file.exists()) {
            // Размер уже имеющегося файла.
            long fileRemainder = file.length();
            // JOptionPane returns 0 for Yes, 1 for No, 2 for Cancel and -1 when the dialog is
            // closed.
            int option = 0;
            // Имя для окна диалога.
            String dialog = Lang.getDecodedString("ui.transfer.dccTitle");
            // Файл уже не меньше нужного.
            if (fileRemainder >= this.fileSize) {
                // Либо перезаписать, либо завершить.
                if ((option = JOptionPane.showConfirmDialog(parent,
                        Lang.formatOne("ui.transfer.dccOverwrite", file.toString()), dialog,
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) != 0) {
                    // When the existing file is already at least fileSize long, only Yes
                    // (overwrite) goes on.
                    return false;
                }
            } else {
                // Либо возобновить, либо перезаписать, либо завершить.
                if ((option = JOptionPane.showConfirmDialog(parent,
                        Lang.formatOne("ui.transfer.dccResume", file.toString()), dialog,
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) == 0) {
                    // Пользователь выбрал возобновление с такой позиции.
                    if (this.transferMode == 4) {
                        // In mode 4, the offset is only recorded here; connectTo later sets the
                        // offset actually used.
                        this.resumeOffset = fileRemainder;
                    } else {
                        // If the resume request cannot be sent, the file is accepted without
                        // resuming.
                        if (this.context.sendDccResume(this, fileRemainder)) {
                            // Ждём ответа на запрос возобновления.
                            this.resuming = true;
                            this.awaitingResume = true;
                            this.resumeOffset = fileRemainder;
                            try {
                                // wait releases this monitor so that acceptResume can run and
                                // notify. The limit is in milliseconds.
                                this.wait(this.context.getResumeTimeout());
                            } catch (Exception e) {
                                // Ожидание прервано — отказываемся.
                                this.resuming = false;
                                this.awaitingResume = false;
                                this.resumeOffset = 0;
                                return false;
                            }
                            // Ответа на запрос возобновления не было.
                            if (this.awaitingResume) {
                                // The flag is still set after a timeout or a wakeup without a
                                // reply, so the resume is abandoned.
                                this.resuming = false;
                                this.awaitingResume = false;
                                this.resumeOffset = 0;
                                return false;
                            }
                        }
                    }
                } else if (option != 1) {
                    // No (1) falls through to overwrite. Cancel or close rejects the transfer.
                    return false;
                }
            }
        }

        // These are stored only after every check passes.
        this.localFile = file;
        this.savePath = savePath;

        return true;
    }

    /**
     * Продолжить приём файла.
     * @param port измённенный порт.
     * @param position позиция, с которой будем принимать дальнейшие данные.
     * @return true, если всё прошло нормально.
     */
    public final synchronized boolean acceptResume(int port, long position) {
        // Только тогда, когда ожидаем подтверждения.
        if (this.awaitingResume) {
            // The reply may give a new port and offset; the waiting checkFileTarget then uses
            // them.
            this.port = port;
            this.resumeOffset = position;
            this.awaitingResume = false;
            // This wakes checkFileTarget. Clearing awaitingResume first tells it that a reply
            // arrived.
            this.notify();
            return true;
        }
        return false;
    }

    /**
     * Выставить позицию для возобновления передачи.
     * @param position позиция, с которой будем принимать дальнейшие данные.
     * @return true, если всё прошло нормально.
     */
    public final boolean setResumeOffset(long position) {
        // An offset equal to fileSize is allowed; only a larger one is rejected.
        if (position > this.fileSize)
            return false;
        this.resumeOffset = position;
        this.resuming = true;
        return true;
    }

    /**
     * Срабатывание таймера ожидания ответного соединения.
     */
    public final void actionPerformed(ActionEvent event) {
        // Остановим таймер
        this.timeoutTimer.stop();
        // A Swing Timer repeats unless stopped, so it is stopped before reporting the timeout
        // once.
        this.timeoutTimer = null;
        // Сообщаем об ошибке и убираем передачу.
        String message = Lang.getStringOrEmpty("irc.errRSendTimeout");
        this.context.dccFailed(this, message);
        this.context.removeTransfer(this);
    }

    /**
     * Подключение к удалённой машине, когда её адрес стал известен.
     *
     * @param address IP адрес компьютера сервера.
     * @param port порт для открытия сокета.
     * @param resumeOffset смещение для возобновления передачи данных.
     * @param secure флаг того, что будем говорить в режиме шифровки.
     * @return true, если всё прошло успешно, т.е. начата работа.
     */
    public final boolean connectTo(InetAddress address, int port, long resumeOffset, boolean secure, boolean noAck) {
        this.address = address;
        this.port = port;
        // Установим смещение и флаг возобновления.
        this.resumeOffset = resumeOffset;
        // A zero offset leaves the resuming flag as it already was.
        if (resumeOffset > 0)
            this.resuming = true;
        this.secure = secure;
        this.noAck = noAck;
        this.start2();
        // This always returns true; connection errors surface through onError.
        return true;
    }

    /**
     * Определить размер файла на основании локального имени и/или удалённого адреса.
     *
     * @param localFile локальный файл, ресурс.
     * @param remoteUrl удалённый адрес, ресурс.
     * @return размер файла, если определился, и -1, если что-то не вышло.
     */
    public static long getSourceSize(File localFile, URL remoteUrl) {
        // Размер файла.
        long fileSize = -1;
        if (localFile != null) {
            fileSize = localFile.length();
        } else if (remoteUrl != null) {
            try {
                URLConnection urlConn = remoteUrl.openConnection();
                // getContentLength returns -1 when the length is unknown or too large for an int.
                fileSize = urlConn.getContentLength();
                if (urlConn instanceof HttpURLConnection) {
                    HttpURLConnection httpUrlConn = (HttpURLConnection) urlConn;
                    // Код 200 это дела ок.
                    if (httpUrlConn.getResponseCode() != 200)
                        fileSize = -1;
                }
            } catch (Exception e) {
                fileSize = -1;
            }
        }
        return fileSize;
    }

    /**
     * Вызывает скриптовые обработчики завершения передачи.
     */
    protected final void notifyHooksStopped(boolean failed, String reason, int selectedButton, int cacheAction) {
        super.notifyHooksStopped(failed, reason, selectedButton, cacheAction);
        // Only state 1 counts as success. An abort, an error, or a transfer that never ran fires
        // the failure hooks.
        boolean result = this.transferState == 1;
        ScriptEngine scriptEngine = this.context.scriptEngine;
        if (this.isSend()) {
            if (result) {
                if (scriptEngine.hasSendCompleteHook()) {
                    scriptEngine.onSendComplete(this,
                        this.target, this.fileName);
                }
            } else {
                if (scriptEngine.hasSendFailedHook()) {
                    scriptEngine.onSendFailed(this,
                        this.target, this.fileName, reason);
                }
            }
        } else {
            if (result) {
                if (scriptEngine.hasReceiveCompleteHook()) {
                    scriptEngine.onReceiveComplete(this,
                        this.target, this.fileName);
                }
            } else {
                if (scriptEngine.hasReceiveFailedHook()) {
                    scriptEngine.onReceiveFailed(this,
                        this.target, this.fileName, reason);
                }
            }
        }
    }
}
