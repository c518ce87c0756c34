[playlist]
NumberOfEntries=2
File1=http://localhost:18080/radio/stream
Title1=Mivorio Live
Length1=-1
File2=http://localhost:18080/radio/stream?second
Title2=Mivorio Live (second listener)
Length2=-1
Version=2
