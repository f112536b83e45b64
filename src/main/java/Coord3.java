/**
 * A vector in three dimensions. Every operation returns a new Coord3 and leaves its operands as
 * they were.
 */
class Coord3
{
    double[] xyz;
    
    Coord3()
    {
        xyz = new double[3];
    }
    
    Coord3(double x, double y, double z)
    {
        xyz = new double[] {x, y, z};
    }
    
    Coord3 addCoord3(Coord3 c) {return new Coord3(xyz[0]+c.xyz[0], xyz[1]+c.xyz[1], xyz[2]+c.xyz[2]);}
    Coord3 subtractCoord3(Coord3 c) {return new Coord3(xyz[0]-c.xyz[0], xyz[1]-c.xyz[1], xyz[2]-c.xyz[2]);}
    Coord3 scaleCoord3(double s) {return new Coord3(xyz[0]*s, xyz[1]*s, xyz[2]*s);}
    double dotProduct(Coord3 c) {return xyz[0]*c.xyz[0]+xyz[1]*c.xyz[1]+xyz[2]*c.xyz[2];}
    double length() {return Math.sqrt(dotProduct(this));}
    
    Coord3 crossProduct(Coord3 c) //Right-handed: x cross y gives z
    {
        return new Coord3(xyz[1]*c.xyz[2]-xyz[2]*c.xyz[1],
                          xyz[2]*c.xyz[0]-xyz[0]*c.xyz[2],
                          xyz[0]*c.xyz[1]-xyz[1]*c.xyz[0]);
    }
    
    Coord3 unitVector()
    {
        // A zero vector stays zero.
        double l = length();
        return (l==0 ? new Coord3() : scaleCoord3(1/l));
    }
    
    String makeString() {return new StringBuffer().append(xyz[0]).append(" ").append(xyz[1]).append(" ").append(xyz[2]).toString();} /*WRL string*/
}
