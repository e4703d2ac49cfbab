/*
 * Holds a trigger's time and coder values; with coderOffsetInterne set to 1 it shows an extra
 * leading coder that always reads 0.
 */
package fr.m2m.hal.access;

public class AcquireTrigger implements IFrameExtractor.ITrigger
{
    public float time;

    public int coderCount;

    public int[] values;
    
    int coderOffsetInterne = 0 ;

    public float getTime() {
        return time;
    }

    public int getCoderCount() {
        return coderCount + coderOffsetInterne;
    }

    /**
     * With values {5, 7} and offset 1, the count is 3 and indices 0, 1, 2 read 0, 5, 7.
     */
    public int getCoderValue(int coderIndex) {    
        if(coderOffsetInterne ==1){
            if(coderIndex == 0){
                return 0;
            }else{
                return values[coderIndex-1];
            }
        }else{
            return values[coderIndex];
        }
        
    }

    public void init(float time, int[] values)
    {
        this.time = time;
        this.values = values;
        // A null array gives zero coders.
        if (values == null)
        {
            coderCount = 0;
        } else
        {
            coderCount = values.length;
        }
    }
};
