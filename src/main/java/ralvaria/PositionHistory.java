/*
 * Keeps a trail of up to 20 elevation/azimuth positions in a ring buffer, along with the latest
 * elevation, azimuth and SNR. addSample stores a new point only when it differs from the last
 * stored point by more than count/4 in either axis. The trail restarts when the previous sample is
 * over ten minutes old by Alerts.currentTime.
 */
package ralvaria;

public final class PositionHistory {

    protected short lastElevation = 0, lastAzimuth = 0;
    protected short lastSnr = 0;

    private short[] azimuths = new short[20], elevations = new short[20];
    protected long lastTime = 0;
    protected short count = 0;
    private short head = 0, samplesSinceChange = 0, currentIndex = 0;

    protected final void addSample(short elevation, short azimuth, short snr) {
        if (lastTime < Alerts.currentTime - 10 * 60 * 1000) {  //reset the history if the last sample is more than 10 minutes old
            count = 0;
            head = 0;
        }
        lastTime = Alerts.currentTime;

        samplesSinceChange++;
        // With integer division the threshold is 0 until four points are stored. At 8 points it is
        // 2.
        if (Math.abs(azimuth - azimuths[currentIndex]) > count / 4 || Math.abs(elevation - elevations[currentIndex]) > count / 4) { //moved more than count/4 from the last stored sample
            samplesSinceChange = 0;
            if (count < azimuths.length) {
                currentIndex = count;
                ++count;
            } else {
                // Once the buffer is full, the oldest slot is overwritten and head moves past it,
                // so head always marks the oldest point.
                currentIndex = head++;
                if (head >= azimuths.length) {
                    head = 0;
                }
            }
            azimuths[currentIndex] = azimuth;
            elevations[currentIndex] = elevation;
        }
        lastElevation = elevation;        //set the last position
        lastAzimuth = azimuth;
        lastSnr = snr;
    }

    protected final short azimuthAt(int index) {
        // Index 0 is the oldest stored point. Before the buffer fills, head is 0, so indexes map
        // straight onto slots.
        return azimuths[(head + index) % azimuths.length];

    }

    protected final short elevationAt(int index) {
        return elevations[(head + index) % elevations.length];
    }
}
