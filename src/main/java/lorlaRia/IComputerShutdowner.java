/*
 * Contract for switching the machine to a requested power state.
 */
package lorlaRia;

public interface IComputerShutdowner {

	void invokeComputerStateChange(StateChangeCommand desiredPowerState, final Boolean force);

}
