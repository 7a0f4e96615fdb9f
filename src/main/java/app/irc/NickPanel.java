/*
 * Builds a channel view: a LinkTextPane in a vertically scrolled center area, and on the east side
 * a titled PrefixedList of the channel's nicks. Mouse events on the list drive the rest. A double
 * click inserts the clicked nick into the input pane, and a popup trigger selects the row under
 * the pointer and builds a new context menu. Each menu action rereads the list selection through
 * getSelectedNick and then runs a named command through the channel or calls a channel helper. It
 * plays the "errNickSel" sound when nothing is selected. The public input field starts null, and
 * the owner must assign it before nick insertion can work.
 */
package app.irc;

import app.lang.Lang;
import sound.SoundPlayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

public final class NickPanel extends JPanel {
    private Channel channel;
    /**
     * Optional. When non-null, it is given each popup menu together with the clicked nick so it
     * can add its own items.
     */
    private WindowManager.FrameOwner listener;

    public LinkTextPane nickTable;
    public JScrollPane scrollPane;
    private PrefixedList nickList;

    /**
     * Null until the owner assigns it. msgNick plays the error sound while it is null;
     * handleNickDoubleClick calls it without a check.
     */
    public InputPane input = null;

    public NickPanel(IrcDocument document, Channel c,
                     WindowManager.FrameOwner tab, WindowManager.FrameOwner listener, WindowManager manager) {
        super(new BorderLayout());
        this.channel = c;
        this.listener = listener;
        this.nickTable = new LinkTextPane(document, tab, manager);
        // The vertical scrollbar is always shown and the horizontal one never is.
        this.scrollPane = new JScrollPane(nickTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.add("Center", scrollPane);

        JPanel listPanel = new JPanel(new BorderLayout());
        // The list is handed the channel's nick list and the channel's server limit.
        nickList = new PrefixedList(channel.nickList, channel.getServerLimit());
        // mousePressed and mouseReleased also go to handlePopup, because platforms differ in which
        // of these events reports isPopupTrigger.
        nickList.addMouseListener(new MouseAdapter() {
            public final void mouseClicked(MouseEvent event) {
                int index;
                // Acts only on a double click that resolves to a row; locationToIndex returns -1
                // when no row can be found.
                if (event.getClickCount() == 2
                        && (index = nickList.locationToIndex(event.getPoint())) != -1) {
                    ListModel model = nickList.getModel();
                    Object obj = model.getElementAt(index);
                    // The row is scrolled into view before the nick is passed on. The cast to
                    // String requires every model element to be a String.
                    nickList.ensureIndexIsVisible(index);
                    handleNickDoubleClick((String) obj);
                } else {
                    // Single clicks, and double clicks that hit no row, still get the popup check.
                    handlePopup(event);
                }
            }

            public final void mousePressed(MouseEvent event) {
                handlePopup(event);
            }

            public final void mouseReleased(MouseEvent event) {
                handlePopup(event);
            }
        });

        // Reuses the DefaultListCellRenderer label but picks the foreground from the nick's
        // privilege bits in the channel.
        nickList.setCellRenderer(new DefaultListCellRenderer() {
            public final Component getListCellRendererComponent(JList list, Object value, int index,
                                                                boolean isSelected, boolean cellHasFocus) {
                Color textColor = null;
                String nick = (String) value;
                int privilege = channel.getNickPrivilege(nick);
                // The bits are tested in a fixed order and the first match wins: privilege 0x42
                // has both 0x40 and 0x2 set and gets linkColor. Bits 0x1 and 0x8 share
                // channelColor. With none of the seven bits set, textColor stays null and the
                // list's own colors apply.
                if ((privilege & 0x40) == 0x40) {
                    textColor = IrcDocument.linkColor;
                } else if ((privilege & 0x2) == 0x2) {
                    textColor = IrcDocument.nickColor;
                } else if ((privilege & 0x4) == 0x4) {
                    textColor = IrcDocument.nickTextColor;
                } else if ((privilege & 0x1) == 0x1) {
                    textColor = IrcDocument.channelColor;
                } else if ((privilege & 0x8) == 0x8) {
                    textColor = IrcDocument.channelColor;
                } else if ((privilege & 0x10) == 0x10) {
                    textColor = IrcDocument.nickListColor;
                } else if ((privilege & 0x20) == 0x20) {
                    textColor = IrcDocument.nickHighlightColor;
                }
                Color background;
                Color foreground;
                // A privilege color overrides the foreground even on a selected row; only the
                // background follows the selection.
                if (isSelected) {
                    background = list.getSelectionBackground();
                    foreground = textColor == null ? list.getSelectionForeground() : textColor;
                } else {
                    background = list.getBackground();
                    foreground = textColor == null ? list.getForeground() : textColor;
                }
                // The renderer returns itself for every cell, so each property is set again on
                // every call. Otherwise values left over from the previous cell would show
                // through.
                super.setBackground(background);
                super.setForeground(foreground);
                super.setText(nick);
                super.setEnabled(list.isEnabled());
                super.setFont(list.getFont());
                // A focused cell gets the look-and-feel focus border; any other cell gets the
                // inherited noFocusBorder.
                super.setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : this.noFocusBorder);
                return this;
            }
        });
        listPanel.add("Center", new JScrollPane(nickList));
        listPanel.setBorder(BorderFactory.createTitledBorder(Lang.getDecodedString("ui.nicklist.users")));
        this.add("East", listPanel);
    }

    /**
     * Called on click, press and release, but it acts only when the event is the platform's popup
     * trigger. It resolves the row under the pointer through the list's UI and selects that row
     * first, because every menu action rereads the selection when it fires and not when the menu
     * is built.
     */
    private void handlePopup(MouseEvent event) {
        if (event.isPopupTrigger()) {
            JMenuItem menuItem;
            int i;
            if ((i = nickList.getUI().locationToIndex(nickList, event.getPoint())) == -1) {
                // A pointer over no row gives the error sound and no menu.
                SoundPlayer.play("errNickSel");
            } else {
                if (i != nickList.getSelectedIndex()) {
                    nickList.setSelectedIndex(i);
                }
                String nick;
                if ((nick = nickList.getSelectedNick()) == null) {
                    SoundPlayer.play("errNickSel");
                } else {
                    // The menu is rebuilt on every trigger, so the operator items and the op/voice
                    // labels reflect the channel state at that moment.
                    JPopupMenu menu = new JPopupMenu();

                    (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuMsg"), Lang.getChar("ui.nicklist.menuMsgChar"))).addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent event) {
                            msgNick();
                        }
                    });
                    menu.add(menuItem);

                    (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuQuery") + "...", Lang.getChar("ui.nicklist.menuQueryChar"))).addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent event) {
                            queryNick();
                        }
                    });
                    menu.add(menuItem);

                    (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuNotify"), Lang.getChar("ui.nicklist.menuNotifyChar"))).addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent event) {
                            notifyNick();
                        }
                    });
                    menu.add(menuItem);

                    (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuIgnore"), Lang.getChar("ui.nicklist.menuIgnoreChar"))).addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent event) {
                            ignoreNick();
                        }
                    });
                    menu.add(menuItem);

                    JMenu menu2;
                    (menu2 = new JMenu(Lang.getEscapedString("ui.nicklist.menuInfo"))).setMnemonic(Lang.getChar("ui.nicklist.menuInfoChar"));
                    (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuUserHost"), Lang.getChar("ui.nicklist.menuUserHostChar"))).addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent event) {
                            sendUserHost();
                        }
                    });
                    menu2.add(menuItem);
                    (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuWho"), Lang.getChar("ui.nicklist.menuWhoChar"))).addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent event) {
                            sendWho();
                        }
                    });
                    menu2.add(menuItem);
                    (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuWhoIs") + "...", Lang.getChar("ui.nicklist.menuWhoIsChar"))).addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent event) {
                            sendWhois();
                        }
                    });
                    menu2.add(menuItem);
                    (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuWhoWas") + "...", Lang.getChar("ui.nicklist.menuWhoWasChar"))).addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent event) {
                            sendWhowas();
                        }
                    });
                    menu2.add(menuItem);
                    menu.add(menu2);

                    JMenu menu3;
                    (menu3 = new JMenu(Lang.getEscapedString("ui.nicklist.menuCTCP"))).setMnemonic(Lang.getChar("ui.nicklist.menuCTCPChar"));
                    (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuClientInfo"), Lang.getChar("ui.nicklist.menuClientInfoChar"))).addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent event) {
                            sendClientInfo();
                        }
                    });
                    menu3.add(menuItem);
                    (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuFinger"), Lang.getChar("ui.nicklist.menuFingerChar"))).addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent event) {
                            sendFinger();
                        }
                    });
                    menu3.add(menuItem);
                    (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuPing"), Lang.getChar("ui.nicklist.menuPingChar"))).addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent event) {
                            sendPing();
                        }
                    });
                    menu3.add(menuItem);
                    (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuUserInfo"), Lang.getChar("ui.nicklist.menuUserInfoChar"))).addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent event) {
                            sendUserInfo();
                        }
                    });
                    menu3.add(menuItem);
                    (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuVersion"), Lang.getChar("ui.nicklist.menuVersionChar"))).addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent event) {
                            sendVersion();
                        }
                    });
                    menu3.add(menuItem);
                    (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuSource"), Lang.getChar("ui.nicklist.menuSourceChar"))).addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent event) {
                            sendSource();
                        }
                    });
                    menu3.add(menuItem);
                    (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuTime"), Lang.getChar("ui.nicklist.menuTimeChar"))).addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent event) {
                            sendTime();
                        }
                    });
                    menu3.add(menuItem);
                    menu.add(menu3);

                    JMenu menu4;
                    (menu4 = new JMenu(Lang.getEscapedString("ui.nicklist.menuDCC"))).setMnemonic(Lang.getChar("ui.nicklist.menuDCCChar"));
                    (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuDCCChat"), Lang.getChar("ui.nicklist.menuDCCChatChar"))).addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent event) {
                            chatNick();
                        }
                    });
                    menu4.add(menuItem);
                    (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuDCCSend") + "...", Lang.getChar("ui.nicklist.menuDCCSendChar"))).addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent event) {
                            sendFile();
                        }
                    });
                    menu4.add(menuItem);
                    (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuDCCGet") + "...", Lang.getChar("ui.nicklist.menuDCCGetChar"))).addActionListener(new ActionListener() {
                        public final void actionPerformed(ActionEvent event) {
                            getFile();
                        }
                    });
                    menu4.add(menuItem);
                    menu.add(menu4);
                    // The op, voice, kick and ban items appear only while the channel reports that
                    // the local user is an operator.
                    if (channel.isSelfOperator()) {
                        menu.addSeparator();
                        boolean flag = channel.isVoice(nick);
                        // A nick with any prefix is offered Deop, and one without is offered Op;
                        // isVoice separately chooses between Devoice and Voice.
                        boolean flag2 = channel.hasAnyPrefix(nick);
                        if (!flag2) {
                            (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuOp"), Lang.getChar("ui.nicklist.menuOpChar"))).addActionListener(new ActionListener() {
                                public final void actionPerformed(ActionEvent event) {
                                    setOp(true);
                                }
                            });
                            menu.add(menuItem);
                        } else {
                            (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuDeop"), Lang.getChar("ui.nicklist.menuDeopChar"))).addActionListener(new ActionListener() {
                                public final void actionPerformed(ActionEvent event) {
                                    setOp(false);
                                }
                            });
                            menu.add(menuItem);
                        }
                        if (!flag) {
                            (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuVoice"), Lang.getChar("ui.nicklist.menuVoiceChar"))).addActionListener(new ActionListener() {
                                public final void actionPerformed(ActionEvent event) {
                                    setVoice(true);
                                }
                            });
                            menu.add(menuItem);
                        } else {
                            (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuDevoice"), Lang.getChar("ui.nicklist.menuDevoiceChar"))).addActionListener(new ActionListener() {
                                public final void actionPerformed(ActionEvent event) {
                                    setVoice(false);
                                }
                            });
                            menu.add(menuItem);
                        }
                        menu.addSeparator();
                        (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuKick"), Lang.getChar("ui.nicklist.menuKickChar"))).addActionListener(new ActionListener() {
                            public final void actionPerformed(ActionEvent event) {
                                kickNick();
                            }
                        });
                        menu.add(menuItem);
                        (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuBan"), Lang.getChar("ui.nicklist.menuBanChar"))).addActionListener(new ActionListener() {
                            public final void actionPerformed(ActionEvent event) {
                                banNick();
                            }
                        });
                        menu.add(menuItem);
                        (menuItem = new JMenuItem(Lang.getEscapedString("ui.nicklist.menuBanKick"), Lang.getChar("ui.nicklist.menuBanKickChar"))).addActionListener(new ActionListener() {
                            public final void actionPerformed(ActionEvent event) {
                                banKickNick();
                            }
                        });
                        menu.add(menuItem);
                    }
                    // The optional listener adds its own items for this nick after the built-in
                    // ones.
                    if (listener != null) {
                        listener.addPopupItem(menu, nick);
                    }
                    if (menu.getComponentCount() != 0) {
                        // The menu opens at the event point, relative to the component that fired
                        // the event.
                        menu.show(event.getComponent(), event.getX(), event.getY());
                    }
                }
            }
        }
    }

    private void handleNickDoubleClick(String nick) {
        if (nick == null) {
            return;
        }
        String name = nick.substring(1, nick.length());
        input.insertWithSpacing(name, true);
    }

    /**
     * Only prefills "/msg <nick> " in the input pane for the user to finish; nothing is sent here.
     */
    private void msgNick() {
        String selectedNick;
        if ((selectedNick = nickList.getSelectedNick()) == null || input == null) {
            SoundPlayer.play("errNickSel");
        } else {
            input.insertRaw("/msg " + selectedNick + " ");
        }
    }

    /**
     * Runs the channel's "query" command with the nick as its only argument.
     */
    private void queryNick() {
        String selectedNick;
        if ((selectedNick = nickList.getSelectedNick()) != null) {
            channel.runCommand("query", selectedNick);
        } else {
            SoundPlayer.play("errNickSel");
        }
    }

    private void notifyNick() {
        String selectedNick;
        if ((selectedNick = nickList.getSelectedNick()) != null) {
            channel.addNotify(selectedNick);
        } else {
            SoundPlayer.play("errNickSel");
        }
    }

    /**
     * Builds the "ctcp" argument as the nick, a space and the request type. For example, choosing
     * Ping with "alice" selected runs ctcp with "alice ping".
     */
    private void sendCtcp(String s) {
        String selectedNick;
        if ((selectedNick = nickList.getSelectedNick()) != null) {
            channel.runCommand("ctcp", selectedNick + " " + s);
        } else {
            SoundPlayer.play("errNickSel");
        }
    }

    /**
     * This and the six wrappers below differ only in the CTCP type word they pass to sendCtcp.
     */
    private void sendClientInfo() {
        sendCtcp("clientinfo");
    }

    private void sendFinger() {
        sendCtcp("finger");
    }

    private void sendPing() {
        sendCtcp("ping");
    }

    private void sendUserInfo() {
        sendCtcp("userinfo");
    }

    private void sendVersion() {
        sendCtcp("version");
    }

    private void sendSource() {
        sendCtcp("source");
    }

    private void sendTime() {
        sendCtcp("time");
    }

    /**
     * The userhost and who commands take the bare nick as their argument.
     */
    private void sendUserHost() {
        String selectedNick;
        if ((selectedNick = nickList.getSelectedNick()) != null) {
            channel.runCommand("userhost", selectedNick);
        } else {
            SoundPlayer.play("errNickSel");
        }
    }

    private void sendWho() {
        String selectedNick;
        if ((selectedNick = nickList.getSelectedNick()) != null) {
            channel.runCommand("who", selectedNick);
        } else {
            SoundPlayer.play("errNickSel");
        }
    }

    /**
     * Runs the command named "gwhois" rather than "whois"; sendWhowas likewise runs "gwhowas".
     */
    private void sendWhois() {
        String selectedNick;
        if ((selectedNick = nickList.getSelectedNick()) != null) {
            channel.runCommand("gwhois", selectedNick);
        } else {
            SoundPlayer.play("errNickSel");
        }
    }

    private void sendWhowas() {
        String selectedNick;
        if ((selectedNick = nickList.getSelectedNick()) != null) {
            channel.runCommand("gwhowas", selectedNick);
        } else {
            SoundPlayer.play("errNickSel");
        }
    }

    /**
     * Adds an ignore entry for the nick through the channel; what mask and flags it uses is
     * decided there.
     */
    private void ignoreNick() {
        String selectedNick;
        if ((selectedNick = nickList.getSelectedNick()) != null) {
            channel.addIgnore(selectedNick);
        } else {
            SoundPlayer.play("errNickSel");
        }
    }

    private void chatNick() {
        String selectedNick;
        if ((selectedNick = nickList.getSelectedNick()) != null) {
            channel.openDccChat(selectedNick);
        } else {
            SoundPlayer.play("errNickSel");
        }
    }

    /**
     * Passes this panel to offerFile along with the nick; requestFile below takes only the nick.
     */
    private void sendFile() {
        String selectedNick;
        if ((selectedNick = nickList.getSelectedNick()) != null) {
            channel.offerFile(selectedNick, this);
        } else {
            SoundPlayer.play("errNickSel");
        }
    }

    private void getFile() {
        String selectedNick;
        if ((selectedNick = nickList.getSelectedNick()) != null) {
            channel.requestFile(selectedNick);
        } else {
            SoundPlayer.play("errNickSel");
        }
    }

    /**
     * One method serves both menu items: true runs "op" and false runs "deop", each with the nick.
     */
    private void setOp(boolean flag) {
        String selectedNick;
        if ((selectedNick = nickList.getSelectedNick()) != null) {
            channel.runCommand(flag ? "op" : "deop", selectedNick);
        } else {
            SoundPlayer.play("errNickSel");
        }
    }

    /**
     * Builds a raw mode string from the channel name. For channel "#room", nick "bob" and true,
     * the argument is "#room +v bob".
     */
    private void setVoice(boolean flag) {
        String selectedNick;
        if ((selectedNick = nickList.getSelectedNick()) != null) {
            channel.runCommand("mode", channel.name + " " + (flag ? "+" : "-") + "v " + selectedNick);
        } else {
            SoundPlayer.play("errNickSel");
        }
    }

    /**
     * Kick, ban and bankick each pass only the nick, with no reason text.
     */
    private void kickNick() {
        String selectedNick;
        if ((selectedNick = nickList.getSelectedNick()) != null) {
            channel.runCommand("kick", selectedNick);
        } else {
            SoundPlayer.play("errNickSel");
        }
    }

    private void banNick() {
        String selectedNick;
        if ((selectedNick = nickList.getSelectedNick()) != null) {
            channel.runCommand("ban", selectedNick);
        } else {
            SoundPlayer.play("errNickSel");
        }
    }

    private void banKickNick() {
        String selectedNick;
        if ((selectedNick = nickList.getSelectedNick()) != null) {
            channel.runCommand("bankick", selectedNick);
        } else {
            SoundPlayer.play("errNickSel");
        }
    }

    /**
     * Exposes the list selection so the owner can read it; it returns null when nothing is
     * selected.
     */
    public final String getSelectedNick() {
        return nickList.getSelectedNick();
    }
}
