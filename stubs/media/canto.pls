[playlist]
File1=track3.wav
Title1=Chapter 3
Length1=-1
File2=track4.wav
Title2=Chapter 4
Length2=-1
NumberOfEntries=2
Version=2
