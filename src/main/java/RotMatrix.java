class RotMatrix //Represents an orthogonal matrix by its three columns, held as an array of Coord3. Cols[j].xyz[i] gives matrix element in ith row and jth column
{
    Coord3[] cols;
    
    RotMatrix()
    {
        cols = new Coord3[3];
        cols[0] = new Coord3();
        cols[1] = new Coord3();
        cols[2] = new Coord3();
    }
    
    RotMatrix(Coord3 col0, Coord3 col1, Coord3 col2)
    {
        cols = new Coord3[3];
        cols[0] = col0;
        cols[1] = col1;
        cols[2] = col2;
    }
    
    RotMatrix(Coord3 diag)
    {
        this();
        for (int i=0;i<3;++i)
        {
            for (int j=0;j<3;++j)
            {
                // Every element is written, so the matrix does not depend on the starting values
                // from this().
                cols[i].xyz[j] = (i==j ?  diag.xyz[i] : 0.0);
            }
        }
        
    }
    
    RotMatrix(Coord3Rotation v)
    {
        this.cols=QuaternionToRotMatrix(new Quaternion(v)).cols;
    }
    
    RotMatrix(HPRRotation hpr)
    {
        RotMatrix hRot = new RotMatrix(new Coord3(Math.cos(hpr.heading),0.0,-Math.sin(hpr.heading)),
                                       new Coord3(0.0,1.0,0.0),
                                       new Coord3(Math.sin(hpr.heading),0.0,Math.cos(hpr.heading)));
        RotMatrix pRot = new RotMatrix(new Coord3(Math.cos(hpr.pitch),Math.sin(hpr.pitch),0.0),
                                       new Coord3(-Math.sin(hpr.pitch),Math.cos(hpr.pitch),0.0),
                                       new Coord3(0.0,0.0,1.0));
        RotMatrix rRot = new RotMatrix(new Coord3(1.0,0.0,0.0),
                                       new Coord3(0.0,Math.cos(hpr.roll),Math.sin(hpr.roll)),
                                       new Coord3(0.0,-Math.sin(hpr.roll),Math.cos(hpr.roll)));
        // rRot is applied first, then pRot, then hRot, so roll is applied before pitch and pitch
        // before heading.
        this.cols=hRot.composeRotation(pRot.composeRotation(rRot)).cols;
    }
    
    RotMatrix(Quaternion q)
    {
        this.cols=QuaternionToRotMatrix(q).cols;
    }
    
    RotMatrix(VRMLRotation v)
    {
        this.cols=QuaternionToRotMatrix(new Quaternion(v)).cols;
    }

    double GetMatrixElement(int i, int j) {return cols[j].xyz[i];}
    
    void SetMatrixElement(int i, int j, double v)
    {
        cols[j].xyz[i] = v;
    }
    
    static RotMatrix QuaternionToRotMatrix(Quaternion q)
    {
        Coord3[] cols = new Coord3[3];
        for (int i=0;i<3;++i) cols[i]=new Coord3();
        for (int i=0;i<3;++i)
        {
            int j=(i+1)%3;
            int k=(i+2)%3;
            // j and k cycle after i, so i=2 gives j=0 and k=1. The diagonal equals 1-2(qj²+qk²)
            // only for a unit quaternion. Otherwise the whole matrix is scaled by its squared
            // length.
            cols[i].xyz[i]=q.phase*q.phase+q.qaxis.xyz[i]*q.qaxis.xyz[i]-q.qaxis.xyz[j]*q.qaxis.xyz[j]-q.qaxis.xyz[k]*q.qaxis.xyz[k];
            cols[j].xyz[i]=2*(q.qaxis.xyz[i]*q.qaxis.xyz[j]-q.qaxis.xyz[k]*q.phase);
            cols[k].xyz[i]=2*(q.qaxis.xyz[i]*q.qaxis.xyz[k]+q.qaxis.xyz[j]*q.phase);
        }
        return new RotMatrix(cols[0],cols[1],cols[2]);
    }
    
    Coord3Rotation toCoord3Rotation() {return new Coord3Rotation(this.RotAxis().scaleCoord3(RotAngle()));}
    
    Quaternion toQuaternion() {return this.toVRMLRotation().toQuaternion();}
    
    VRMLRotation toVRMLRotation()
    {
        return new VRMLRotation(this.RotAxis(),this.RotAngle());
    }
    
    double Trace() {return cols[0].xyz[0]+cols[1].xyz[1]+cols[2].xyz[2];}
    
    Coord3 Row(int i) {return new Coord3(cols[0].xyz[i],cols[1].xyz[i],cols[2].xyz[i]);}
    
    Coord3 RotAxis()
    {
        // The trace of a rotation is 1+2cos(angle).
        double c = (Trace()-1)*0.5;
        
        if (c==1.0) return new Coord3(0.0,0.0,1.0);
        //Select axis of matrix primarily associated with the rotation
        int i=0;
        int j=1;
        int k=2;
        if (this.cols[1].xyz[1]>this.cols[0].xyz[0])
        {
            i=1;
            j=2;
            k=0;            
        }
        if (this.cols[2].xyz[2]>this.cols[1].xyz[1])
        {
            i=2;
            j=0;
            k=1;            
        }
        // The axis is unchanged by M, so it is perpendicular to every row of M minus I. The cross
        // product of two such rows therefore lies along the axis. It is zero if those rows are
        // parallel. RotAngle is never negative, so the axis takes the direction of the rotation:
        // the skew-symmetric part below is -2sin(angle) times it.
        Coord3 sj = this.Row(j);
        sj.xyz[j]=sj.xyz[j]-1.0;
        Coord3 sk = this.Row(k);
        sk.xyz[k]=sk.xyz[k]-1.0;
        Coord3 m = sj.crossProduct(sk);
        Coord3 a=new Coord3(cols[2].xyz[1]-cols[1].xyz[2],cols[0].xyz[2]-cols[2].xyz[0],cols[1].xyz[0]-cols[0].xyz[1]);
        if (m.dotProduct(a)>0) m=m.scaleCoord3(-1.0);
        return m.unitVector();
    }
    
    double RotAngle()
    {
        double c = (Trace()-1)*0.5; //cosine of angle
        
        if (c==1.0) return 0; // no rotation - return 0 rotation angle
        // The skew-symmetric part has length 2sin(angle). Example: 90 degrees about z gives trace
        // 1, so c=0 and s=1, giving PI/2.
        Coord3 a=new Coord3(cols[2].xyz[1]-cols[1].xyz[2],cols[0].xyz[2]-cols[2].xyz[0],cols[1].xyz[0]-cols[0].xyz[1]);
        double s=a.length()*0.5; //sine of angle
        // s is never negative, so the result lies in 0 to PI and the direction is carried by
        // RotAxis.
        return Math.atan2(s,c);
    }
    
    Coord3 applyRotation(Coord3 s) //Rotate point as specified in WRL so applying M to x gives x'i = xj Mij
    {
        Coord3 v = new Coord3();
        for (int i=0;i<3;++i)
        {
            for (int j=0;j<3;++j)
            {
                v.xyz[i]+=s.xyz[j]*cols[j].xyz[i];
            }
        }
        return v;
    }
    
    RotMatrix composeRotation(RotMatrix m)
    {
        //Returns the matrix product of this matrix with m, so m is applied to the point first
        
        RotMatrix newm = new RotMatrix();
        for (int i=0;i<3;++i)
        {
            for (int j=0;j<3;++j)
            {
                for (int k=0;k<3;++k)
                {
                    newm.cols[j].xyz[i]+=m.cols[j].xyz[k]*cols[k].xyz[i];
                }
            }
        }
        return newm;
    }
    
    /**
     * Transposes the argument m and never reads this. For an orthogonal matrix the transpose is
     * the inverse.
     */
    RotMatrix inverseRotation(RotMatrix m) //Note that the inverse of the matrix is the orientation of the orthonormal basis to the absolute orthonormal basis.
    {
        RotMatrix newm = new RotMatrix();
        for (int i=0;i<3;++i)
        {
            for (int j=0;j<3;++j)
            {
                newm.cols[j].xyz[i]=m.cols[i].xyz[j];
            }
        }
        return newm;
    }
}
