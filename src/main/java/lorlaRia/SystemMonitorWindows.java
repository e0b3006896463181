package lorlaRia;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.Wtsapi32;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This object is the window procedure of its own hidden window. Callback and every handler below
 * run on the monitor thread that pumps the message loop. Polled battery changes reach
 * onPowerStatusChange from the batteryCheckService thread instead.
 */
public class SystemMonitorWindows implements WinUser.WindowProc, ISystemMonitor {
	
	//----------------------------------------------------------------------------
	//batteryCheckService 이 객체는 배터리 상태를 주기적으로 확인하는역할.
	//Executors.newSingleThreadScheduledExecutor()동작 단일 스레드로 동작하고,
//- 코드에서 사용  
	// - 배터리 상태 확인 작업을 위해 사용되며, 백그라운드에서 동작.
//---------------------------------------------------------------------------- 	
	ScheduledExecutorService batteryCheckService = Executors.newSingleThreadScheduledExecutor();
		//특정 작업을 일정 간격으로 반복해서 실행 가능 - 배터리 상태 확인
	// ScheduledFuture : ScheduledExecutorService에 의해 예약된 작업을 나타낸다. 
	//-----------------------------------------------------------------------------------
	//scheduledBatteryCheck이 객체는 예약된 작업을 관리하는데 사용
		//batteryCheckService는 백그라운드로 동작하는 스레드 - 배터리상태 확인
		//ScheduledFuture는 백그라운드 스레드에서 실행 중인 작업을 추적
//---------------------------------------------------------------------- 	
	ScheduledFuture<?> scheduledBatteryCheck;
	
	//-----------------------------------------------------
	//listeners는 PowerStateChangeListener의 리스트 - CopyOnWriteArrayList
		//listeners.add(powerStateChangeListener);이거 addPowerStateListener함수안에서
	//-----------------------------------------------------
	private final List<PowerStateChangeListener> listeners = new CopyOnWriteArrayList<>();
	
	//-------------------------------
	//init은 ON
	//-------------------------------
	private ComputerState computerState = ComputerState.ON;
	
	private Float lastKnownBatteryLevel;
	
	//-----------------------------------------------------------
	//로그를 출력 위한 log4j의 Logger 인스턴스를 생성 - logger 이름
	//-----------------------------------------------------------
	final static Logger logger = Logger.getLogger(SystemMonitorWindows.class);
	static final int WM_POWERBROADCAST = 0x0218;
	static final int WM_QUERYENDSESSION = 0x0011;
	
	static final int PBT_APMPOWERSTATUSCHANGE = 0x000A;
	static final int PBT_APMRESUMESUSPEND = 0x0007;
	static final int PBT_APMSUSPEND = 0x0004;
	static final int PBT_POWERSETTINGCHANGE = 0x8013;
	
	//----------------------------------------------------------------
	//생성자
	//숨겨진 윈도우를 만들고 메시지 루프를 도는 데몬 스레드를 시작한다
	//----------------------------------------------------------------
	protected SystemMonitorWindows() {
		final Thread systemMonitorThread = new Thread(new Runnable() {
			public void run() {
				
				// The starting state is set before the window exists, so no message can overwrite
				// it first. Pre-login takes precedence over a locked workstation; with neither,
				// the state stays ON.
				if (PreLoginController.getInstance().getIsPreLogin()) {
					computerState = ComputerState.PRE_LOGIN;
					logger.debug("Started pre login");
				}else {
					ProcessQuerier processQuerier = new ProcessQuerier();
					if (processQuerier.isWorkstationLocked()) {
						computerState = ComputerState.LOCKED;
						logger.debug("logon UI process found");
					}
					else {
						logger.debug("logon UI process not found");
					}
				}
				
				final String windowClass = "AnotherWindowClass";
				final WinDef.HMODULE hInst = Kernel32.INSTANCE.GetModuleHandle("");
				
				// 윈도우 클래스 만들고 등록
				final WinUser.WNDCLASSEX wClass = new WinUser.WNDCLASSEX();
				wClass.hInstance = hInst;
				wClass.lpfnWndProc = SystemMonitorWindows.this;
				wClass.lpszClassName = windowClass;
				
				// 윈도우 클래스 등록 후 윈도우 만들고 윈도우 핸들을 얻어냄
				User32.INSTANCE.RegisterClassEx(wClass);
				// The window has no size or style and is never shown. It exists only as the hWnd
				// that session and suspend/resume notifications are delivered to.
				WinDef.HWND hWnd = User32.INSTANCE.CreateWindowEx(
						User32.WS_EX_TOPMOST,
						windowClass, 
						"Off Hidden Helper Window", 
						0, 
						0, 
						0, 
						0, 
						0, 
						null, 
						null, 
						hInst, 
						null);
				
				// 세션 변화 리스너 얻음
				if(!Wtsapi32.INSTANCE.WTSRegisterSessionNotification(hWnd, Wtsapi32.NOTIFY_FOR_THIS_SESSION)){
					// A failure is only logged and the loop still runs. Power messages then still
					// arrive, but lock, unlock, logon and logoff do not.
					logger.error("Failed to register for session changes with error: " + Native.getLastError());
				}
				
				//배터리 상태 구조체
				PowerSourceWindows.SYSTEM_POWER_STATUS batteryStatus = new PowerSourceWindows.SYSTEM_POWER_STATUS();
					//시스템 전원 관련 정보를 담는 구조체를 초기화
					//이 구조체는 배터리 수명, AC 전원이 연결되어 있는지 등 시스템 전원 상수를 나타냅니다.
				PowerSourceWindows.INSTANCE.GetSystemPowerStatus(batteryStatus);
					//배터리 수명, 전원 상태 등 시스템 전원 상태를 확인하는 메서드
					// 호출하면 batteryStatus 객체가 업데이트, 전원 상태등롤 담는다
				lastKnownBatteryLevel = batteryStatus.getBatteryLifePercent();
					//getBatteryLifePercent() - 배터리의 잔여량을 백분율 나타낸다
				if(batteryStatus.getHasBattery()) {
					Runnable task = () -> {
						logger.debug("Checking battery");
						PowerSourceWindows.SYSTEM_POWER_STATUS batteryStatusCheck = new PowerSourceWindows.SYSTEM_POWER_STATUS();
							//SYSTEM_POWER_STATUS - 시스템의 전원 상태를 나타내는 구조체
						PowerSourceWindows.INSTANCE.GetSystemPowerStatus(batteryStatusCheck);
						Float currentLevel = batteryStatusCheck.getBatteryLifePercent();
						logger.debug("Previous level: " + lastKnownBatteryLevel + " new level: " + currentLevel);
						// Objects.equals also handles a null reading. The stored level is updated
						// only after listeners have run.
						if(!Objects.equals(currentLevel, lastKnownBatteryLevel)) {
							onPowerStatusChange();
							lastKnownBatteryLevel = currentLevel;
						}
					};
					// With a fixed delay, each check starts 5 minutes after the previous one ends,
					// so runs never overlap. The first check comes 5 minutes after startup. A
					// level change may be seen up to about 5 minutes late unless a power broadcast
					// arrives first.
					scheduledBatteryCheck = batteryCheckService.scheduleWithFixedDelay(task, 5, 5, TimeUnit.MINUTES);
				}
				
				final MyUser32 myUser32 = MyUser32.INSTANCE;
				//MyUser32 Win32 API의 사용자 인터페이스 관련 함수를 제공하는 라이브러리에 대한 래퍼 클래스
					//Windows 운영 체제에서 사용자 인터페이스와 관련된 함수를 호출하고 제어 가능
				
				WinNT.HANDLE suspendResumeNotificationHandle = myUser32.RegisterSuspendResumeNotification(hWnd, MyUser32.DEVICE_NOTIFY_WINDOW_HANDLE);
				// A null handle means registration failed. The loop still starts, and the
				// unregister call below is skipped.
				if(suspendResumeNotificationHandle == null) {
					logger.error("Failed to register for suspend resume notifications with error: " + Native.getLastError());
				}else {
					logger.debug("RegisterSuspendResumeNotification result " + suspendResumeNotificationHandle);
				}
				
				// Create a message loop to keep the window alive.
				WinUser.MSG msg = new WinUser.MSG();
					//1. 메시지 : PostMessage, SendMessage 等을 통해 생성되어, Windows 에 의해 deque, 특정 윈도우에게 distribution. Receive 된 메시지는 window Procedure 에 dispatch
					///2. 메시지 루프 = [ dequeueMessage(), dispatchMessage() ]
					///3. 메시지 생성  1)PostMessage, SendMessage 사용자 생성 메시지 2)Windows 가 자동으로 생성해서 enqueue 하는 메시지
				while(User32.INSTANCE.GetMessage(msg, null, 0, 0) != 0) {
					//GetMessage - 현재 스레드의 메시지 큐에서 메시지를 검색하여 msg 매개변수로 지정된 MSG 구조체에 복사
					//0, 0 - 메시지 필터링 범위, 0은 필터링 없이 모든 메시지를 조회
					//GetMessage(LPMSG lpmsg ,hwnd, wMsgFilterMin, wMsgFilterMax)
					User32.INSTANCE.TranslateMessage(msg);
					//TranslateMessage - 가상 키 메시지를 문자 메시지로 변환한다
					User32.INSTANCE.DispatchMessage(msg);
						//DispatchMessage - 메시지의 대상 윈도우 프로시저의 호출
				}
				// Reached only when GetMessage returns 0, which happens after WM_QUIT. Callback
				// posts that when the window gets WM_DESTROY.
				logger.debug("Get message loop finished");
				
				// Both unregister calls take hWnd, so they run before DestroyWindow. The class is
				// unregistered last because Windows refuses while a window of that class exists.
				Wtsapi32.INSTANCE.WTSUnRegisterSessionNotification(hWnd);
					//세션 변화 리스너 취소
					//WTS - 사용자 세션 관리를 위한 기능을 제공(원격 세션 연결, 연결 해제, 로그인, 로그아웃 등 세션 관련 작업을 수행)
					//WTSUnRegisterSessionNotification - 원격 세션 및 로컬 세션과 관련된 알림을 서버에 등록 취소
				
				if (suspendResumeNotificationHandle != null)
					myUser32.UnregisterSuspendResumeNotification(hWnd);
				
				// Do cleanup
				User32.INSTANCE.DestroyWindow(hWnd);
				User32.INSTANCE.UnregisterClass(windowClass, hInst);
			}
		});
		// As a daemon, the thread does not keep the JVM alive. If the JVM exits, the loop is
		// dropped and the cleanup after it does not run.
		systemMonitorThread.setDaemon(true);
		systemMonitorThread.start();
	}
	
	@Override
	public void addPowerStateListener(PowerStateChangeListener powerStateChangeListener) {
		// There is no null or duplicate check, so a listener added twice is notified twice. The
		// copy-on-write list lets handlers iterate a snapshot while listeners are added from
		// another thread.
		listeners.add(powerStateChangeListener);
	}
	
	@Override
	public void onTerminate() {
		
	}

	@Override
	public ComputerState getComputerState() {
		return computerState;
	}

	@Override
	public WinDef.LRESULT callback(WinDef.HWND hwnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
		logger.debug("HWND: " + hwnd + " uMsg: " + uMsg + " WPARAM: " + wParam + " LPARAM: " + lParam);
		switch(uMsg){
			case WinUser.WM_SESSION_CHANGE:
				onSessionChange(wParam, lParam);
				return new WinDef.LRESULT(0);
			case WM_POWERBROADCAST:
				onPowerChange(wParam, lParam);
				return new WinDef.LRESULT(0);
			// Returning 1 lets the session end. The state becomes OFF and listeners run before
			// this reply, so Windows waits on them.
			case WM_QUERYENDSESSION:
				onShutdown();
				return new WinDef.LRESULT(1);
			case WinUser.WM_DESTROY:
				User32.INSTANCE.PostQuitMessage(0);
				return new WinDef.LRESULT(0);

		}
			
		return User32.INSTANCE.DefWindowProc(hwnd, uMsg, wParam, lParam);
		//DefWindowProc - 응용 프로그램에서 처리하지 않는 모든 윈도 메시지를 처리하기 위해 새로 만드는 윈도 프로시저는 메시지를 이 함수로 부터 반환받아 기본 처리를 요청한다.
	}
	
	/**
	 * lParam carries the session id. Session events not listed here, such as connect or
	 * disconnect, leave the state unchanged.
	 */
	protected void onSessionChange(WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
		switch(wParam.intValue()) {
			case Wtsapi32.WTS_SESSION_LOGOFF:
				onMachineLogoff(lParam.intValue());
				break;
			case Wtsapi32.WTS_SESSION_LOGON:
				onMachineLogon(lParam.intValue());
				break;
			case Wtsapi32.WTS_SESSION_LOCK:
				onMachineLocked(lParam.intValue());
				break;
			case Wtsapi32.WTS_SESSION_UNLOCK:
				onMachineUnlocked(lParam.intValue());
				break;
		}
	}
	
	/**
	 * The first case falls through into the second, so both power-status events call
	 * onPowerStatusChange. Other power events are ignored.
	 */
	protected void onPowerChange(WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
		switch(wParam.intValue()) {
			case PBT_APMPOWERSTATUSCHANGE:
				//PBT_APMPOWERSTATUSCHANGE - 전원 상태(AC/배터리 등)가 바뀌었다는 알림
			case PBT_POWERSETTINGCHANGE:
				//PBT_POWERSETTINGCHANGE - 시스템이 현재 전원설정변경 했는지에 대한 값
				onPowerStatusChange();
				break;
			case PBT_APMRESUMESUSPEND:
				onMachineGoingToResume();
				break;
			case PBT_APMSUSPEND:
				onMachineGoingToSuspend();
				break;
		}
	}
	
	/**
	 * In every handler the state is assigned before listeners are notified, so a listener calling
	 * getComputerState sees the new value.
	 */
	protected void onShutdown() {
		logger.debug("machine will shutdown");
		computerState = ComputerState.OFF;
		for(PowerStateChangeListener listener : listeners) 
			listener.onShutdown();
			//PowerStateChangeListener 인터페이션 상속받은 치애들에서 사용
	}

	/**
	 * Listeners are told through onPowerStatusChange; only the SLEEPING state marks this as a
	 * suspend.
	 */
	protected void onMachineGoingToSuspend() {
		logger.debug("machine will suspend");
		computerState = ComputerState.SLEEPING;

		for(PowerStateChangeListener listener : listeners)
			listener.onPowerStatusChange();
			//PowerStateChangeListener 인터페이션 상속받은 치애들에서 사용
	}
	
	/**
	 * The state is re-derived from the lock check instead of kept, replacing SLEEPING with LOCKED
	 * or ON.
	 */
	protected void onMachineGoingToResume() {
		logger.debug("machine will resume");
		// logon UI 의 유무로써 컴퓨터 상태를 알아냄.
		ProcessQuerier processQuerier = new ProcessQuerier();
		if (processQuerier.isWorkstationLocked()) {
			computerState = ComputerState.LOCKED;
			logger.debug("logon UI process found");
		}else {
			computerState = ComputerState.ON;
			logger.debug("logon UI process not found");
		}
		for(PowerStateChangeListener listener : listeners)
			listener.onMachineGoingToResume();
			//PowerStateChangeListener 인터페이션 상속받은 치애들에서 사용
	}
	
	protected void onMachineLocked(int sessionId) {
		logger.debug("machine locked");
		computerState = ComputerState.LOCKED;
		for(PowerStateChangeListener listener : listeners) 
			listener.onMachineLocked();
			//PowerStateChangeListener 인터페이션 상속받은 치애들에서 사용		
	}
	
	protected void onMachineUnlocked(int sessionId) {
		logger.debug("machine unlocked");
		computerState = ComputerState.ON;
		for(PowerStateChangeListener listener : listeners) 
			listener.onMachineUnlocked();
			//PowerStateChangeListener 인터페이션 상속받은 치애들에서 사용
	}

	protected void onMachineLogon(int sessionId) {
		logger.debug("machine logged on");
		computerState = ComputerState.ON;
		for(PowerStateChangeListener listener : listeners) 
			listener.onMachineLogon();
			//PowerStateChangeListener 인터페이션 상속받은 치애들에서 사용
	}

	/**
	 * Logoff maps to LOCKED, not OFF. Only WM_QUERYENDSESSION sets OFF.
	 */
	protected void onMachineLogoff(int sessionId) {
		logger.debug("machine logged off");
		computerState = ComputerState.LOCKED;
		for(PowerStateChangeListener listener : listeners) 
			listener.onMachineLogoff();
			//PowerStateChangeListener 인터페이션 상속받은 치애들에서 사용
	}
	
	/**
	 * Called from both the message thread and the battery polling thread, so listeners may be
	 * invoked on either.
	 */
	protected void onPowerStatusChange() {
		logger.debug("power status change");
		for(PowerStateChangeListener listener : listeners) 
			listener.onPowerStatusChange();
		//PowerStateChangeListener 인터페이션 상속받은 치애들에서 사용
	}

}
