package com.selririx.praiseandworshipsong;

class AudioItem {}
