package lorlaRia;

import java.awt.AWTException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Robot;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Keeps the session looking active by nudging the mouse every 30 seconds and returning it to where
 * it was.
 */
public class UserActivitySimulator {

	final static Logger logger = Logger.getLogger(UserActivitySimulator.class);
	private final ScheduledExecutorService userActivityExecutorService = Executors.newSingleThreadScheduledExecutor();
	
	private Boolean simulateUserActivity = false;
	private Robot robot;
	private Future<?> userActivityFuture;
	
	public Boolean getSimulateUserActivity() {
		return simulateUserActivity;
	}
	
	//--------------------------------------------
	//startSimulatingUserActivity - 사용자 활동 시뮬레이션을 시작한다
	//--------------------------------------------
	public void startSimulatingUserActivity() throws AWTException {
		//-------------------------------------
		//이미 시뮬레이션 중이면 무시
		//-------------------------------------
		if (simulateUserActivity)
			return;

		//-------------------------------------------------------------------------
		//Robot 클래스는 네이티브 시스템 입력 이벤트, 키보드 입력 이벤트 및 마우스 입력 이벤트를 생성하는 데 사용
		//Robot - 마우스와 키보드의 움직임을 코드를 통해 조작 가능
		//특히, 게임 프로그래밍, 자동화, 접근성 프로그램 개발 등에서 유용하게 사용
		//-------------------------------------------------------------------------
		if (robot == null)
			robot = new Robot(); 

		// The flag is set before scheduling, so a second start returns early and only one task
		// runs.
		simulateUserActivity = true;
		
		//---------------------
		//30초마다 마우스를 움직인다
		//---------------------
		userActivityFuture = userActivityExecutorService.scheduleAtFixedRate(() -> {
			// The first nudge runs immediately on start. The position is read fresh each time, so
			// user movement in between is kept.
			PointerInfo pointerInfo = MouseInfo.getPointerInfo();
				//마우스 포인터의 현재 위치와 해당 위치의 장치에 대한 정보
			Point mousePosition = pointerInfo.getLocation();
				//포인터의 현재 위치 정보
			int x = (int) mousePosition.getX();
			int y = (int) mousePosition.getY();

			//-----------------------------------
			//x,y좌표를 +1에서 -1 로 이동하고 다시 원래 좌표로 재이동 - 이 3번의 이동이 일어남
			//-----------------------------------
			robot.mouseMove(x + 1, y + 1);
			// Net movement is zero: the pointer ends at the position it started from.
			robot.mouseMove(x - 1, y - 1);
			robot.mouseMove(x, y);

			logger.debug("Moving mouse " + mousePosition);
		}, 0, 30, TimeUnit.SECONDS);
	}
	
	/**
	 * cancel(true) may interrupt a nudge in progress. The executor and robot are kept, so a later
	 * start reuses them.
	 */
	public void stopSimulatingUserActivity() {
		simulateUserActivity = false;
		if (userActivityFuture != null)
			userActivityFuture.cancel(true);
	}
}
