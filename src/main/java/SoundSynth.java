/*
 * Synthesizes audio from an integer description of several voices, each a sine or noise oscillator
 * shaped by a piecewise-linear amplitude envelope. The constructor splits the data into per-voice
 * arrays; mixChannels steps every voice once and averages the results, and a voice may add its
 * output to other voices' phases. Voice 0 sets the length: when it runs off its envelope
 * mixChannels throws IOException, which readSample answers by resetting all voices and continuing,
 * while renderAll stops and returns the bytes collected.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import app.sound.SoundException;
import app.sound.SoundSource;

class SoundSynth extends SoundSource {
    /**
     * One full sine cycle over 65536 phase steps with amplitude 32767, so a voice's 16-bit phase
     * indexes it directly.
     */
    static int[] sineTable = new int[65536];
    Voice[] channels;
    int volume = 0;

    static {
        for (int i = 0; i < 65536; i++)
            sineTable[i] = (int) (Math.sin(i * Math.PI * 2.0 / 65536.0) * 32767.0);
    }

    /**
     * Each voice is a length word followed by that many ints; e.g. with data[0] = 2 and data[1] =
     * 5, voice 0 takes data[2..6] and voice 1's length is read from data[7].
     */
    SoundSynth(int[] data) {
        int offset = 1;
        channels = new Voice[data[0]];
        for (int i = 0; i < data[0]; i++) {
            int len = data[offset];
            int[] subdata = new int[len];
            System.arraycopy(data, offset + 1, subdata, 0, len);
            channels[i] = new Voice(subdata);
            offset += len + 1;
        }
    }

    // Throws once the first channel has run past its envelope
    public int mixChannels() throws IOException {
        int sample = 0, weight = 0;
        for (int i = 0; i < channels.length; i++) {
            sample += channels[i].nextSample();
            weight += 0x10000;
        }
        if (weight == 0) return 0x0;
        // This reduces to the sum divided by the voice count: two voices giving 1000 and 3000
        // produce (4000 << 8) / 512 = 2000.
        int synth = (sample << 8) / (weight >> 8);
        // Checked after mixing, so the sample from the step where voice 0 ends is dropped.
        if (channels[0].ended) {
            throw new IOException();
        }
        return synth;
    }

    public int readSample() throws SoundException {
        try {
            // Scales by volume / 65536; volume starts at 0, so output is silent until it is set.
            return ((mixChannels() * (volume >> 1)) >> 15);
        } catch (IOException e) {
            for (int i = 0; i < channels.length; i++) channels[i].reset();
            return readSample();
        }
    }

    public static byte[] renderAll(int[] data) {
        SoundSynth synth = new SoundSynth(data);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        try {
            while (true) {
                // Keeps the high byte of each 16-bit mixed sample.
                sink.write(synth.mixChannels() >> 8);
            }
        } catch (IOException e) {
            byte[] res = sink.toByteArray();
            try {
                sink.close();
            } catch (IOException e1) {
            }
            return res;
        }
    }

    class Voice {
        int phase, segmentTime, segmentIndex;
        int[] envelope;
        boolean ended;
        Random noiseRandom;

        private int noiseCounter, noiseSample;

        Voice(int[] data) {
            owner = SoundSynth.this;
            phase = 0x0;
            segmentTime = 0x0;
            segmentIndex = 0x0;
            ended = false;
            // The fixed seed gives every voice the same noise sequence.
            noiseRandom = new Random(0x0123456789ABCDEFL);
            noiseCounter = 0x0;
            noiseSample = 0x0;
            envelope = data;
            reset();
        }

        /**
         * Envelope layout: [0] phase step (positive picks sine, otherwise noise), [1] output gain,
         * [2] modulation target count, then that many (voice index, depth) pairs, then alternating
         * amplitude and duration values ending in a final amplitude.
         */
        int nextSample() {
            int amp = 0x0;
            if (ended) {
                amp = envelope[segmentIndex];
            } else {
                int timespan = envelope[segmentIndex + 0x1];
                if (segmentTime >= timespan) {
                    segmentTime = 0x0;
                    segmentIndex += 0x2;
                    if (segmentIndex >= envelope.length - 0x1) {
                        ended = true;
                        return 0x0;
                    }
                    timespan = envelope[segmentIndex + 0x1];
                }
                // Linear interpolation toward the next amplitude; e.g. amplitudes 0 and 1000 over
                // 10 steps give 500 at step 5.
                amp = (envelope[segmentIndex + 0x2] - envelope[segmentIndex]) * segmentTime / timespan + envelope[segmentIndex];
            }
            segmentTime++;
            int osc = 0x0;
            if (envelope[0x0] > 0) {
                osc = sineOutput();
            } else {
                osc = noiseOutput();
            }
            osc = (short) (osc * amp >> 16);
            for (int i = 0x3; i < 0x3 + (envelope[0x2] << 1); i += 2) {
                // Voices are stepped in index order, so modulating a higher-numbered voice changes
                // its current sample and a lower-numbered one its next.
                owner.channels[envelope[i]].phase += (short) (osc * envelope[i + 0x1] >> 16);
            }
            return (short) (osc * envelope[0x1] >> 16);
        }

        public int noiseOutput() {
            if (envelope[0x0] == 0) {
                return 32767;
            }
            // envelope[0] is negative here, so subtracting advances the phase; each pass beyond
            // 65535 draws a new random sample, which is held until the next.
            phase -= envelope[0x0];
            if (phase > 65535) {
                noiseSample = (short) noiseRandom.nextInt();
                phase &= 65535;
            }
            return noiseSample;
        }

        public int sineOutput() {
            phase += envelope[0x0];
            phase &= 65535;
            return SoundSynth.sineTable[phase];
        }

        void reset() {
            phase = 0x0;
            // Skips the three header words and the modulation pairs so the envelope starts at its
            // first amplitude.
            segmentIndex = (envelope[0x2] << 1) + 0x3;
            ended = false;
            segmentTime = 0x0;
        }

        final SoundSynth owner;
    }
}
