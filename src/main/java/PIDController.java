/**
 * output = P e + D de/dt + I (integral of e dt), with e the error and dt the simulated time since
 * the previous update. The integral leaks at the leakage rate per second.
 */
class PIDController extends Controller
{
    // proportional, differential, integral, integral leakage: BugApplet.PROP_PARAM to LEAK_PARAM
    double[] controlParams = new double[4];
    
    double lastTime = 0.0;
    double lastError = 0.0;
    double derivative = 0.0;
    double integral = 0.0;
    
    void initPIDController(double proportional, double differential, double integral, double leakage)
    {
        controlParams[0] = proportional;
        controlParams[1] = differential;
        controlParams[2] = integral;
        controlParams[3] = leakage;
    }
    
    void update()
    {
        double e = error();
        double dt = time-lastTime;
        // An update with the clock standing still keeps the integral and the derivative, and the
        // output still follows the present error.
        if (dt>0.0)
        {
            derivative = (e-lastError)/dt;
            integral = integral*Math.exp(-controlParams[3]*dt)+e*dt;
        }
        lastTime = time;
        lastError = e;
        output = controlParams[0]*e+controlParams[1]*derivative+controlParams[2]*integral;
    }
}
