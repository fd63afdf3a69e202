/*
 * Holds a 10-band equalizer: a table of band levels per preset, indexed by EQPreset ordinal, plus
 * the BASS parametric-EQ effect handles that apply the selected row to one stream. SetEQStream
 * attaches one effect per band. Every setter then pushes the current row through UpdateEQ, which
 * turns each level into a gain at a fixed center frequency. SaveSettings and LoadSettings persist
 * the preset ordinal, and the Custom row only when Custom is selected. All state is static and
 * shared by every caller.
 */
package com.Talranor.TalranorAndroid.MediaPlayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.un4seen.bass.BASS;

public class Equalizer {
   public static final int Bands = 10;

	//Presets
   public enum EQPreset
   {
	      /**
	       * Declaration order matters: CreatePresets fills rows by literal index, so row n must
	       * match the nth constant, with Custom last at 24.
	       */
	      Flat, Acoustic, BassBoost, BassReduce, Classical, Dance, Deep,
	      Electronic, HipHop, Jazz, Latin, Live, Lounge, Piano, Pop, RnB,
	      Reggae, Rock, SmallSpeakers, Soft, SpokenWord, Techno, TrebleBooster,
	      TrebleReducer, Custom
   }
   /**
    * One row of Bands levels per preset, where 50 is neutral. valuesForPreset and CurrentValues
    * return the live rows, so writes to them change this table.
    */
   private static int[][] PresetValues;
   private static EQPreset CurrentPreset;
   private static String PresetKey = "SelectedPreset";
   private static String PartialBandKey = "Band";
   
   //BASS
   private static BASS.BASS_DX8_PARAMEQ EQ = new BASS.BASS_DX8_PARAMEQ();
   /**
    * Effect handles from BASS_ChannelSetFX, one per band. They stay 0 until SetEQStream runs, so
    * UpdateEQ calls before then fail and only print.
    */
   private static int[] EQStreams = new int[Bands];
   
   //Frequencies
   private static float[] CenterFrequencies = new float[] {32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
   
   public static EQPreset CurrentPreset() {
	   return Equalizer.CurrentPreset;
   }
   
   public static int[] valuesForPreset(EQPreset preset) {
	   return PresetValues[preset.ordinal()];
   }
   
   public static int[] CurrentValues() {
      return PresetValues[CurrentPreset.ordinal()];
   }
  

   private static void CreatePresets()
   {
      PresetValues = new int[EQPreset.values().length][Bands];

      PresetValues[0] = new int[] { 50, 50, 50,  50,  50,  50,  50,  50,  50,  50 };//flat
      PresetValues[1] = new int[] { 95, 95, 90,  55,  70,  60, 85, 90, 85, 60 };  //acoustic
      PresetValues[2] = new int[] { 100, 90, 80, 70, 60, 50,50,50,50,50 }; //bass boost
      PresetValues[3] = new int[] { 0,  10, 20, 30, 40, 50, 50,   50,  50,  50 };  //bass reducer
      PresetValues[4] = new int[] { 95, 90, 80, 70, 40, 40, 50, 65, 80, 85 };   //classical
      PresetValues[5] = new int[] { 85, 110, 95, 50, 60, 80, 100, 95, 90, 85 };   //dance
      PresetValues[6] = new int[] { 95, 85, 65,60,80,75,65,25,10,0 };  //deep
      PresetValues[7] = new int[] { 90, 85, 55, 50, 30, 70, 60, 65, 85, 95 };   //electronic
      PresetValues[8] = new int[] { 95, 90, 60, 80, 40, 40, 60, 40, 70, 80 };    //hip hop
      PresetValues[9] = new int[] { 90, 80, 70, 75, 40, 40, 50, 60, 80, 95 };   //jazz
      PresetValues[10] = new int[] { 90, 80, 50, 50, 35, 35, 35, 50, 80, 90 };   //latin
      PresetValues[11] = new int[] { 70, 80, 90, 100, 100, 100,90,70,70,70 };   //live
      PresetValues[12] = new int[] { 20,  30, 40,  60, 90, 75, 50, 40, 70, 60 };   //lounge
      PresetValues[13] = new int[] { 80, 70, 50, 75, 80, 65, 90, 95, 80, 85 };   //piano
      PresetValues[14] = new int[] { 70, 80, 70, 75, 90, 90,75,50,40,40 };   //pop
      PresetValues[15] = new int[] { 75, 120, 110, 65, 25, 35, 70, 75, 80, 90 };   //rnb
      PresetValues[16] = new int[] { 60,  60, 60, 60, 100, 60, 110, 110, 60, 60};   //reggae
      PresetValues[17] = new int[] { 100, 95, 80, 65, 45, 40, 55, 75, 85, 90 };   //rock
      PresetValues[18] = new int[] { 100, 90, 85, 75, 60, 50, 40,30,10,5 };   //small speakers
      PresetValues[19] = new int[] { 100, 90, 85, 75, 60, 50, 35,25,15,5 };   //soft
      PresetValues[20] = new int[] { 15, 45,  50, 55, 80, 95, 95, 85, 70, 50};   //spoken word
      PresetValues[21] = new int[] { 90, 100, 70, 100, 90, 50, 90, 100, 70, 100};  //techno
      PresetValues[22] = new int[] { 50,  50,  50,  50,  50, 60, 70, 85, 90, 100 };  //treble booster
      PresetValues[23] = new int[] { 50,  50,  50,  50,  50, 40, 30, 15,  10, 0 };  //treble reducer
      PresetValues[24] = new int[] { 35,  20,  20,  40,  85, 85, 75, 60, 50, 35 };   //Custom
   }

   public static void SetEQPreset(EQPreset newSetting)
   {
      CurrentPreset = newSetting;
      UpdateEQ();
   }

   // Update the 25th preset values
   public static void SetCustomPattern(int[] values)
   {
      // Copies values.length entries from band 0 up. An array longer than Bands throws
      // ArrayIndexOutOfBoundsException, and a shorter one leaves the remaining bands unchanged.
      for (int i = 0; i < values.length; i++) {
         PresetValues[EQPreset.Custom.ordinal()][i] = values[i];
      }
      CurrentPreset = EQPreset.Custom;
      UpdateEQ();
   }

   public static void SetCustomValue(int pattern, int newValue)
   {
      // pattern is a band index from 0 to 9. The preset is not switched to Custom, so the change
      // is heard only while Custom is already selected.
      PresetValues[EQPreset.Custom.ordinal()][pattern] = newValue;
      UpdateEQ();
   }

   public static void SetEQStream(int stream)
   {
      // -1 is treated as no stream. Otherwise Bands separate effects are added at priority 1000,
      // and UpdateEQ then gives each its own center and gain, including a preset chosen before any
      // stream existed.
      if (stream != -1)
      {
         for (int i = 0; i < EQStreams.length; i++)
         {
        	 EQStreams[i] = BASS.BASS_ChannelSetFX(stream, BASS.BASS_FX_DX8_PARAMEQ, 1000);
        	 if(EQStreams[i] == -1) {
        		 System.out.println("EQ Error!");
        	 }
         }
         UpdateEQ();
      }
   }

   // Update BASS with the current EQ values
   private static void UpdateEQ()
   {
      for (int a = 0; a < EQStreams.length; a++)
      {
         // The shared struct is refilled completely before each call, so no field from the
         // previous band carries over.
         EQ.fBandwidth = 16.0f;
         EQ.fCenter = CenterFrequencies[a];
         // Maps level to dB: 50 gives 0, 0 gives -5, 100 gives +5, and the RnB level 120 gives +7.
         EQ.fGain = -5f + 0.1f * PresetValues[CurrentPreset.ordinal()][a];
         boolean ok = BASS.BASS_FXSetParameters(EQStreams[a], EQ);
         if(!ok) {
        	 System.out.print(ok);
         }
      }
   }

   public static void SaveSettings(Context context)
   {
	   SharedPreferences settings = context.getSharedPreferences("EqualizerSettings", Context.MODE_PRIVATE);
	   SharedPreferences.Editor editor = settings.edit();

       // Store the currently selected preset 
       editor.putInt(PresetKey, CurrentPreset.ordinal());

       // Save the current custom preset values:
       if (CurrentPreset == EQPreset.Custom) {
           // Band values are written as Band0 to Band9 only when Custom is selected.
           for (int i = 0; i < PresetValues[EQPreset.Custom.ordinal()].length; i++) 
        	   editor.putInt(PartialBandKey + i, PresetValues[EQPreset.Custom.ordinal()][i]);
       }
       editor.commit();
   }

   public static void LoadSettings(Context context) {
	   SharedPreferences settings = context.getSharedPreferences("EqualizerSettings", Context.MODE_PRIVATE);
       
       // What was the saved "preset" 
       EQPreset savedPreset = EQPreset.values()[settings.getInt(PresetKey, 0)];
       
       // With nothing saved, the ordinal defaults to 0, which is Flat. A stored ordinal must lie
       // in 0 to 24, or values() indexing throws. Missing band keys default to 50, which is
       // neutral.
       if (savedPreset == EQPreset.Custom) {
    	   for (int i = 0; i < PresetValues[EQPreset.Custom.ordinal()].length; i++)
    		   PresetValues[EQPreset.Custom.ordinal()][i] = settings.getInt(PartialBandKey + i, 50);    
       }

       // Only the selection changes here. UpdateEQ is not called, so the loaded gains reach BASS
       // on the next setter or SetEQStream call.
       CurrentPreset = savedPreset;
   }
   static {
      // The table must exist before any accessor runs. Flat stays selected until a setter or
      // LoadSettings changes it.
      CreatePresets();
      CurrentPreset = EQPreset.Flat;
   }
}
