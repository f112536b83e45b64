/**
 * One controller of the hierarchy: it perceives a quantity, compares it with its reference and
 * sets its output. A disabled controller still computes its output; its owner decides what that
 * output does.
 */
abstract class Controller
{
    boolean enabled = true;
    double perception;
    double reference;
    double output;
    double time; // simulated time of the present update, Bug.globalTime
    
    void acceptPerception(double p) {perception = p;}
    void acceptReference(double r) {reference = r;}
    void acceptTime(double t) {time = t;}
    void enable(boolean e) {enabled = e;}
    double error() {return reference-perception;}
    
    abstract void update(); // sets output
}
