/*
 * Puts an icon in the desktop system tray and builds its popup menu, whose checkbox items write
 * straight into UserSettings, ComputerInfo and the port mapper. The class observes UserSettings
 * and ComputerInfo, so any change they report runs update(), which copies their current values
 * back onto the checkboxes, the tooltip and the schedule-cancel item. makeTray() can run again at
 * any time: it empties the popup and rebuilds every item, which is how a language switch relabels
 * the menu. The password and QR windows are JavaFX views created on the FX thread when first
 * opened and reused afterwards.
 */
package lorlaRia;

import java.awt.CheckboxMenuItem;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;

import lorlaRia.res.Localizer;

import org.apache.log4j.Logger;

public class Tray implements Observer, IMessageDisplayer {

	private static final Logger logger = Logger.getLogger(Tray.class);

	private final PopupMenu popup = new PopupMenu();
	private TrayIcon trayIcon;
	
	//스케줄링 방법을 취소하는 아이템을 동적으로 변경하기 위해 아이템을 생성을 한다.
	private MenuItem cancelItem;
	/**
	 * These three checkboxes are created only when OSUtils reports Windows, so elsewhere they stay
	 * null and every reader checks for null first.
	 */
	private CheckboxMenuItem keepAwakeItem;
	private CheckboxMenuItem forceShutdownItem;
	private CheckboxMenuItem avoidHibernationItem;
	private final WolPortMapper wolPortMapper;
	
	private final Localizer localizer = Localizer.getInstance();
	
	private final UserSettings userSettings;
	private final ComputerInfo computerInfo;
	private final ShutdownScheduler shutdownScheduler;
	
	private CheckboxMenuItem autoMapPortsItem;
	private QRCodeView qrCodeView;
	private PasswordEntry passwordEntry;
	
	
	public Tray(final UserSettings userSettings, final ComputerInfo computerInfo, final ShutdownScheduler shutdownScheduler, final WolPortMapper wolPortMapper) {
		this.userSettings = userSettings;
		this.computerInfo = computerInfo;
		this.shutdownScheduler = shutdownScheduler;
		this.wolPortMapper = wolPortMapper;
		userSettings.addObserver(this);
		computerInfo.addObserver(this);

		//new MouseListener() 은 마우스 동작 이벤트 재정의하기 위해
		MouseListener mouseListener = makeMouseListener();

		
		SystemTray tray ;
		// If the platform has no system tray, getSystemTray throws and trayIcon is left null; the
		// menu is still built, and displayPopup and changeTooltip then do nothing.
		try {
			tray = SystemTray.getSystemTray();
			Image image = imageForTray(tray);
			trayIcon = new TrayIcon(image, "Off", popup);
			trayIcon.addMouseListener(mouseListener);
			trayIcon.setToolTip(localizer.localizedString("off_running"));
			tray.add(trayIcon);
		} catch(Exception e) {
			logger.error("TrayIcon could not be added.", e);
		}

		makeTray();
	}

	
	public void makeTray() {
		// Clearing first lets makeTray run again, for example after a language change, without
		// duplicating items; it also drops the cancel item, which update() at the end adds back if
		// a command is still scheduled.
		popup.removeAll();
		
		//패스워드 설정 이벤트 재정의
		ActionListener setPasswordListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Keeps the JavaFX runtime alive when the last FX window closes, so the window can
				// be opened again; the view is built on the FX thread and cached in the field for
				// reuse.
				Platform.setImplicitExit(false);
				Platform.runLater(new Runnable() {
					public void run() {
						if (passwordEntry != null)
							passwordEntry.show();
						else {
							passwordEntry = new PasswordEntry(userSettings);
							passwordEntry.show();
						}
					}
				});
			}
		};
		
		//도움말 웹페이지 접속 이벤트 재정의
		ActionListener openHelpListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openHelpWebPage();
		
			}
		};
		
		//강제 종료 이벤트 재정의 -- win만 flag
		ItemListener forceShutdownListener = new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				// getStateChange is SELECTED when the box was just ticked, so the new checkbox
				// state is passed straight to the setting.
				Boolean itemState = (ie.getStateChange() == ItemEvent.SELECTED);
				userSettings.setIsForceShutdown(itemState);
			}
		};
		
		//최대절전 방지 이벤트 재정의 -- win 만 flag
		ItemListener avoidHibernationListener = new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				Boolean itemState = (ie.getStateChange() == ItemEvent.SELECTED);
				userSettings.setIsAvoidHibernation(itemState);
			}
		};
		
		//포트 자동 매핑 이벤트 재정의
		ItemListener autoMapPortsListener = new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				Boolean itemState = (ie.getStateChange() == ItemEvent.SELECTED);
				// Besides saving the preference, the port mapper is told at once whether it should
				// map the port.
				userSettings.setIsAutoMapPorts(itemState);
				//여기서만 사용 - wol포트 조정
				wolPortMapper.setShouldMapPort(itemState);
			}
		};
		
		//qr 
		ActionListener showQRCodeListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Platform.setImplicitExit(false);
				Platform.runLater(new Runnable() {
					public void run() {
						
						if (qrCodeView != null)
							qrCodeView.show();
						else {
							qrCodeView = new QRCodeView(userSettings);
							qrCodeView.show();
						}
					}
				});
			}
		};
		
		//새로운 항목을 선언했으니 새로운 항목 새롭게 aweke 이벤트를 재정의한다 -- win 만 사용
		ItemListener keepAwakeListener = new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				Boolean itemState = (ie.getStateChange() == ItemEvent.SELECTED);
				try {
					computerInfo.setKeepAwake(itemState);
				} catch (Exception e) {
					logger.error("Failed to set keep awake on server ", e);
					displayPopup(localizer.localizedString("error"), e.getLocalizedMessage());
				}
			}
		};
		
		//메뉴 글꼴 크기를 화면 해상도에 맞게 확대하는 부분
		//getDefaultToolkit은 AWT 애플리케이션의 기본 환경 Toolkit 객체를 검색한다
		float screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
		//getScreenResolution는 화면의 해상도를 dpi 단위로 반환
		Font defaultFont = Font.decode(null);
		// Scales menu fonts with screen DPI, taking 84 dpi as the unscaled base and never
		// shrinking: at 168 dpi the ratio is 2 and a 12-point default font becomes 24; at 96 dpi
		// it is about 1.14; at 72 dpi max() keeps it at 1.
		float adjustmentRatio = Math.max(1, screenResolution / 84);
		float newFontSize = (defaultFont.getSize() * adjustmentRatio);
		Font derivedFont = defaultFont.deriveFont(newFontSize);
		
		MenuItem setPasswordItem = new MenuItem(localizer.localizedString("menu_set_password"));
		setPasswordItem.setFont(derivedFont);
		MenuItem openHelpItem = new MenuItem(localizer.localizedString("menu_help"));
		openHelpItem.setFont(derivedFont);
		
		setPasswordItem.addActionListener(setPasswordListener);
		openHelpItem.addActionListener(openHelpListener);

		MenuItem showQRItem = new MenuItem(localizer.localizedString("menu_qr"));
		showQRItem.setFont(derivedFont);
		showQRItem.addActionListener(showQRCodeListener);

		//현재 운영중인 플랫폼 - osutils.is확인하고, 특정 작업을 수행한다 - win
		if (OSUtils.isWindows()) {
			//강제종료
			forceShutdownItem = new CheckboxMenuItem(localizer.localizedString("menu_force_close"));
			forceShutdownItem.setFont(derivedFont);										//글꼴
			forceShutdownItem.addItemListener(forceShutdownListener);					//해당 체크박스가 체크되었을 때와 체크 해제되었을 때 반응하는 ItemListener 추가
			popup.add(forceShutdownItem);												//추가
			
			//절전방지
			avoidHibernationItem = new CheckboxMenuItem(localizer.localizedString("menu_avoid_hibernation"));
			avoidHibernationItem.setFont(derivedFont);
			avoidHibernationItem.addItemListener(avoidHibernationListener);
			popup.add(avoidHibernationItem);
		}
		
		//자동 매핑 활성화
		autoMapPortsItem = new CheckboxMenuItem(localizer.localizedString("menu_auto_map_ports"));
		autoMapPortsItem.setFont(derivedFont);
		autoMapPortsItem.addItemListener(autoMapPortsListener);
		popup.add(autoMapPortsItem);
		//현재 운영중인 플랫폼 - osutils.is확인하고, 특정 작업을 수행한다 - win
		if (OSUtils.isWindows()) {
			keepAwakeItem = new CheckboxMenuItem(localizer.localizedString("menu_keep_awake"));
			keepAwakeItem.setFont(derivedFont);
			keepAwakeItem.addItemListener(keepAwakeListener);
			popup.add(keepAwakeItem);
		}
		//tray 추가
		popup.add(setPasswordItem);
		popup.add(openHelpItem);
		popup.add(showQRItem);
		
		//지원 언어 목록을 TRAY에 추가 - 현재 언어는 체크 표시
		Menu languageMenu = new Menu(localizer.localizedString("menu_language"));
		languageMenu.setFont(derivedFont);
		for (Locale locale : localizer.supportedLocales) {
			CheckboxMenuItem languageOption = new CheckboxMenuItem(locale.getDisplayLanguage() + " (" + locale.getDisplayLanguage(locale) + ")");
			// Only the locale whose language code matches the current one starts ticked; just the
			// language is compared, so region variants count as the same entry.
			languageOption.setState(localizer.getLocale().getLanguage().equals(locale.getLanguage()));
			languageOption.setFont(derivedFont);
			languageMenu.add(languageOption);
			languageOption.addItemListener(ie -> {
				boolean itemState = (ie.getStateChange() == ItemEvent.SELECTED);
				// Picking a new language sets the locale and rebuilds the whole menu in it;
				// unticking the current language is refused by ticking it again, so the current
				// entry can't be cleared.
				if (itemState) {
					localizer.setLocale(locale);
					makeTray();
				}else {
					languageOption.setState(true);
				}
			});
		}
		popup.add(languageMenu);
		
		// New checkbox items start unchecked, so this copies the stored settings and the scheduled
		// command onto the freshly built menu.
		update();
		
	}


	@Override
	public void displayPopup(String message) {
		displayPopup("Off", message);
	}



	@Override
	public void displayPopup(String title, String message) {
		// trayIcon is null when no tray could be created, and then the message is dropped.
		if (trayIcon != null)
			trayIcon.displayMessage(title, message, TrayIcon.MessageType.NONE);
	}



	public void setKeepAwakeState(Boolean enabled) {
		if (keepAwakeItem != null)
			keepAwakeItem.setState(enabled);
	}
	
	public void changeTooltip(String message) {
		if (trayIcon != null)
			trayIcon.setToolTip(message);
	}
	
	ActionListener cancelListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			shutdownScheduler.cancelComputerStateChange();
		}
	};
	
	//key : "menu_cancel_schedule"
	//상태 종류 기반에서 cancel schedule update
	public void addCancelForState(String newState) {
		// The state's localized name is passed into the "menu_cancel_schedule" text, so the label
		// names which change will be cancelled.
		String label = localizer.localizedString("menu_cancel_schedule", newState);
		
		// Removing the previous item before adding keeps one cancel entry even when update() runs
		// repeatedly while a command is scheduled.
		if (cancelItem != null)
			popup.remove(cancelItem);
		
		cancelItem = new MenuItem(label);
		cancelItem.addActionListener(cancelListener);
		popup.add(cancelItem);
	}

	
	//cancelItem 기반 remove
	public void removeCancel() {
		if (cancelItem != null)
			popup.remove(cancelItem);
		// Also restores the idle "off_running" tooltip.
		changeTooltip(localizer.localizedString("off_running"));
	}


	public MouseListener makeMouseListener() {

		return new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				logger.debug("Tray Icon - Mouse clicked!");
			}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
		};

	}



	public Image imageForTray(SystemTray theTray) {
		// The image is a resource next to this class in its package, scaled smoothly to the icon
		// size the tray reports.
		Image trayImage = Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("OffSysTray.png"));
		Dimension trayIconSize = theTray.getTrayIconSize();
		trayImage = trayImage.getScaledInstance(trayIconSize.width,	trayIconSize.height, Image.SCALE_SMOOTH);		
		return trayImage;

	}
	
	public void openHelpWebPage() {
		URI homePageURI;
		try {
			homePageURI = new URI("https://help.example/en/offhelp.html");
			// When the desktop or its browse action is unsupported, nothing opens and nothing is
			// logged; failures from browse itself are only logged.
			Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
			if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
				try {
					desktop.browse(homePageURI);
				} catch (Exception e) {
					logger.error("Error opening webpage", e);
				}
			}
		} catch (URISyntaxException e) {
			logger.error("Error opening webpage", e);
		}
	}



	@Override
	public void update(Observable o, Object arg) {
		// Notifications from either userSettings or computerInfo ignore the argument and resync
		// the whole menu.
		update();
	}
	
	
	private void update() {
		// A non-null scheduled command shows its description as the tooltip and a cancel entry
		// labelled with its shutdown type; otherwise the idle tooltip returns and the cancel entry
		// is removed.
		if (computerInfo.getScheduledCommand() != null) {
			changeTooltip(computerInfo.getScheduledCommand().toLocalizedString());
			addCancelForState(computerInfo.getScheduledCommand().shutdownType.toLocalizedString());
		}else {
			changeTooltip(localizer.localizedString("off_running"));
			removeCancel();
		}
		
		setKeepAwakeState(computerInfo.getKeepAwake());
		if (avoidHibernationItem != null)
			avoidHibernationItem.setState(userSettings.getIsAvoidHibernation());
		
		if (forceShutdownItem != null)
			forceShutdownItem.setState(userSettings.getIsForceShutdown());

		// autoMapPortsItem is created on every platform, so it needs no null check once makeTray
		// has run.
		autoMapPortsItem.setState(userSettings.getAutoMapPorts());
	}
}
